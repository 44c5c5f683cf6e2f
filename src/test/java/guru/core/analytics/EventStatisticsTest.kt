/*
 * Checks that event counts stored by an earlier run are restored at initialize and grow from
 * there.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.db.model.EventStatistic
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventStatisticsTest {
    @Test
    fun countsCarryOverFromTheLastRun() {
        // Before initialize the statistics are all zero.
        assertEquals(EventStatistic(), GuruAnalytics.INSTANCE.getEventsStatics())
        // What an earlier run left behind.
        TestSupport.preferences().edit().putInt("event_count_all", 5).putInt("event_count_deleted", 2)
            .putInt("event_count_uploaded", 3).putBoolean("first_open", false).commit()

        // With first_open seeded false, no first_open event is added; 5 plus 2 gives 7.
        GuruAnalytics.INSTANCE.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/")
        GuruAnalytics.INSTANCE.logEvent("one")
        // "fg" (the time carried over, reported at start) and "one".
        waitFor("two more events counted") { GuruAnalytics.INSTANCE.getEventsStatics().all == 7 }
        // Deleted and uploaded keep their seeded 2 and 3, since nothing uploads or expires here.
        assertEquals(EventStatistic(7, 2, 3), GuruAnalytics.INSTANCE.getEventsStatics())
        // The new total is written back to preferences only afterwards, hence the wait.
        waitFor("count stored") { TestSupport.preferences().getInt("event_count_all", 0) == 7 }
    }
}
