/*
 * Checks that while uploads are disabled, events are stored but held, and that re-enabling sends
 * them with later uploads.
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
class EnableUploadTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun pausedUploadsKeepEventsUntilResumed() {
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, uploadPeriodInSecond = 3600, defaultBaseUrl = server.url)
        // Waiting for first_open makes sure the start-up upload is over before pausing.
        waitFor("first_open uploaded") { "first_open" in collector.uploadedNames() }

        analytics.setEnableUpload(false)
        analytics.logEvent("paused", options = AnalyticsOptions(0))
        waitFor("paused stored") { storedEvent("paused") != null }
        // This is a negative check: it can only show that nothing arrived within this half second.
        Thread.sleep(500)
        assertFalse("paused" in collector.uploadedNames())

        analytics.setEnableUpload(true)
        // A priority 0 event starts an upload, after which both the held event and the new one
        // must reach the collector.
        analytics.logEvent("resumed", options = AnalyticsOptions(0))
        waitFor("both uploaded") { collector.uploadedNames().containsAll(listOf("paused", "resumed")) }
    }
}
