package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredBaseUrlTest {
    private val collector = TestSupport.Collector()
    private val server = MockWebServer().apply { dispatcher = collector; start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun theStoredUrlIsUsedAtTheNextStart() {
        TestSupport.startWorkManager()
        TestSupport.connectWifi()
        // What setUploadEventBaseUrl stored in an earlier run.
        TestSupport.preferences().edit().putString("upload_event_base_url", server.url("/").toString()).commit()

        GuruAnalytics.INSTANCE.initialize(context, uploadPeriodInSecond = 3600)

        waitFor("upload to the stored URL") { "first_open" in collector.uploadedNames() }
    }
}
