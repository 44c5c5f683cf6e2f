/*
 * Shows that an event logged with default options stays in the database while nothing triggers an
 * upload. Logging a priority 0 event sends it at once, and after that both events reach the
 * collector. The one-hour period keeps periodic uploads out of the test.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvent
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriorityUploadTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun priorityZeroUploadsAtOnceWhileOthersWaitForABatch() {
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, uploadPeriodInSecond = 3600, defaultBaseUrl = server.url)
        waitFor("start-up upload") { "first_open" in collector.uploadedNames() }

        analytics.logEvent("quiet")
        waitFor("quiet stored") { storedEvent("quiet") != null }
        // The pause lets any upload sent in error arrive before the test checks that "quiet" is
        // absent.
        Thread.sleep(500)
        assertFalse("quiet" in collector.uploadedNames())

        analytics.logEvent("urgent", options = AnalyticsOptions(0))
        waitFor("both uploaded") { collector.uploadedNames().containsAll(listOf("quiet", "urgent")) }
    }
}
