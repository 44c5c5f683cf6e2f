/*
 * Runs two collectors and checks that setUploadEventBaseUrl sends later uploads to the second one
 * instead of the first, and saves the new URL in preferences. The first server comes from
 * CollectorRule, which also starts Wi-Fi and WorkManager. The second is started when the test
 * instance is built and is shut down in stop.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadBaseUrlTest {
    @get:Rule
    val firstServer = TestSupport.CollectorRule()
    private val first = firstServer.collector
    private val second = TestSupport.Collector()
    private val secondServer = MockWebServer().apply { dispatcher = second; start() }

    @After
    fun stop() = secondServer.shutdown()

    @Test
    fun laterUploadsGoToTheNewUrl() {
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, uploadPeriodInSecond = 3600, defaultBaseUrl = firstServer.url)
        waitFor("first upload") { "first_open" in first.uploadedNames() }

        // An empty URL is refused.
        assertThrows(IllegalArgumentException::class.java) { analytics.setUploadEventBaseUrl(context, "") }
        // Collector.dispatch ignores the request path, so only the host and port decide which
        // collector sees an upload. The "/v2/" suffix is not checked.
        val newUrl = secondServer.url("/v2/").toString()
        analytics.setUploadEventBaseUrl(context, newUrl)
        analytics.logEvent("moved", options = AnalyticsOptions(0))

        waitFor("upload to the new URL") { "moved" in second.uploadedNames() }
        // Nothing may still go to the old URL after the switch.
        assertFalse("moved" in first.uploadedNames())
        // Stored for the next start.
        waitFor("URL stored") { TestSupport.preferences().getString("upload_event_base_url", null) == newUrl }
    }
}
