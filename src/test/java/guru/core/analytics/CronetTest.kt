/*
 * Checks that with enableCronet set but no working Cronet under Robolectric, the client reports
 * CRONET_INIT_FAIL and still uploads over OkHttp.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.handler.AnalyticsCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CronetTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun withoutPlayServicesCronetFailsAndUploadsGoOnOverOkHttp() {
        val codes = CopyOnWriteArrayList<Int>()
        // A period of 3600 seconds keeps the periodic timer from firing during the test.
        GuruAnalytics.INSTANCE.initialize(
            context, uploadPeriodInSecond = 3600, defaultBaseUrl = server.url,
            enableCronet = true, listener = { code, _ -> codes.add(code) }
        )

        waitFor("Cronet's failure branch") { AnalyticsCode.CRONET_INIT_FAIL.code in codes }
        waitFor("upload over OkHttp") { "first_open" in collector.uploadedNames() }
        // The check matches compact JSON, with no space after the colon.
        assertFalse(GuruAnalytics.INSTANCE.snapshotAnalyticsAudit().contains("\"useCronet\":true"))
        // After the fallback, the guru_anm user property must not name cronet.
        assertFalse(GuruAnalytics.INSTANCE.peakUserProperties()["guru_anm"] == "cronet")
    }
}
