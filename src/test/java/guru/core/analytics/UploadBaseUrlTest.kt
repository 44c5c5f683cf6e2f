package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadBaseUrlTest {
    private val first = TestSupport.Collector()
    private val second = TestSupport.Collector()
    private val firstServer = MockWebServer().apply { dispatcher = first; start() }
    private val secondServer = MockWebServer().apply { dispatcher = second; start() }

    @After
    fun stop() {
        firstServer.shutdown()
        secondServer.shutdown()
    }

    @Test
    fun laterUploadsGoToTheNewUrl() {
        TestSupport.startWorkManager()
        TestSupport.connectWifi()
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, uploadPeriodInSecond = 3600, defaultBaseUrl = firstServer.url("/").toString())
        waitFor("first upload") { "first_open" in first.uploadedNames() }

        assertThrows(IllegalArgumentException::class.java) { analytics.setUploadEventBaseUrl(context, "") }
        val newUrl = secondServer.url("/v2/").toString()
        analytics.setUploadEventBaseUrl(context, newUrl)
        analytics.logEvent("moved", options = AnalyticsOptions(0))

        waitFor("upload to the new URL") { "moved" in second.uploadedNames() }
        assertFalse("moved" in first.uploadedNames())
        // Stored for the next start.
        waitFor("URL stored") { TestSupport.preferences().getString("upload_event_base_url", null) == newUrl }
    }
}
