package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvent
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriorityUploadTest {
    private val collector = TestSupport.Collector()
    private val server = MockWebServer().apply { dispatcher = collector; start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun priorityZeroUploadsAtOnceWhileOthersWaitForABatch() {
        TestSupport.startWorkManager()
        TestSupport.connectWifi()
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, uploadPeriodInSecond = 3600, defaultBaseUrl = server.url("/").toString())
        waitFor("start-up upload") { "first_open" in collector.uploadedNames() }

        analytics.logEvent("quiet")
        waitFor("quiet stored") { storedEvent("quiet") != null }
        Thread.sleep(500)
        assertFalse("quiet" in collector.uploadedNames())

        analytics.logEvent("urgent", options = AnalyticsOptions(0))
        waitFor("both uploaded") { collector.uploadedNames().containsAll(listOf("quiet", "urgent")) }
    }
}
