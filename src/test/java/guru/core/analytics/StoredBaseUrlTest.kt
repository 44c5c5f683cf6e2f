/*
 * Puts a URL under upload_event_base_url in the guru_analytics preferences before start-up, and
 * expects first_open to reach the collector there. This shows that initialize reads the stored
 * URL.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredBaseUrlTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun theStoredUrlIsUsedAtTheNextStart() {
        // What setUploadEventBaseUrl stored in an earlier run.
        TestSupport.preferences().edit().putString("upload_event_base_url", server.url).commit()

        // No defaultBaseUrl is passed, so the stored URL is the only way to reach the collector.
        GuruAnalytics.INSTANCE.initialize(context, uploadPeriodInSecond = 3600)

        waitFor("upload to the stored URL") { "first_open" in collector.uploadedNames() }
    }
}
