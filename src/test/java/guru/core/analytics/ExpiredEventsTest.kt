/*
 * Checks that at start the client deletes rows older than the expiry, reports DELETE_EXPIRED, and
 * clears the uploading marks left by an earlier run.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.offMain
import guru.core.analytics.TestSupport.storedEvents
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.handler.AnalyticsCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpiredEventsTest {
    /**
     * Builds a row whose id and event name are both name, created daysAgo days back; 8 days is
     * 691,200,000 ms before now.
     */
    private fun row(name: String, daysAgo: Int, uploading: Int) = EventEntity(
        name, "earlier-run", "{}", "", 10, uploading,
        System.currentTimeMillis() - daysAgo * 86_400_000L, name, 10
    )

    @Test
    fun expiredRowsAreDeletedAndMarksResetAtStart() {
        // Rows an earlier run left: expiry is at least 7 days, so asking for 3 keeps the 5-day-old row.
        GuruAnalyticsDatabase.initialize(context)
        // The database is opened first because getInstance throws otherwise. Room rejects queries
        // on the main thread, hence offMain.
        offMain {
            GuruAnalyticsDatabase.getInstance().eventDao().addEvents(
                listOf(row("old", 8, 0), row("five_days", 5, 1), row("recent", 0, 1))
            )
        }
        val codes = CopyOnWriteArrayList<Pair<Int, String?>>()
        GuruAnalytics.INSTANCE.initialize(
            context, eventExpiredInDays = 3, defaultBaseUrl = "http://127.0.0.1:9/",
            listener = { code, info -> codes.add(code to info) }
        )

        waitFor("expired rows deleted") { codes.any { it.first == AnalyticsCode.DELETE_EXPIRED.code } }
        val details = codes.first { it.first == AnalyticsCode.DELETE_EXPIRED.code }.second!!
        // 8 days is past the floor while 5 is not, so exactly one row expires.
        assertTrue(details, details.contains("\"expiredCount\":1"))
        // storedEvents pairs each name with its uploading mark. Keeping every marked row plus the
        // seeded ones shows that no mark survived and that old is gone.
        val rows = storedEvents().filter { it.second != 0 || it.first in setOf("old", "five_days", "recent") }
        assertEquals(listOf("five_days" to 0, "recent" to 0), rows.map { it.first to it.second })
        assertEquals(1, GuruAnalytics.INSTANCE.getEventsStatics().deleted)
    }
}
