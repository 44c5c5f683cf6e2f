/*
 * The collector first fails every upload with 500. The test checks that first_open stays stored
 * and that its uploading mark goes back to 0. It then switches to 200 and expects first_open, fg
 * and urgent each to arrive exactly once, in batches of at most two. After that the rows are
 * deleted and the statistics count three uploads.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvents
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun eventsAreUploadedInBatchesAndKeptWhenAnUploadFails() {
        collector.status = 500
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, batchLimit = 2, uploadPeriodInSecond = 3600, defaultBaseUrl = server.url)

        // first_open has priority 0: it is sent at once, and on failure it stays stored.
        waitFor("a failed upload") { collector.failed.any { it.toString().contains("first_open") } }
        // second is the uploading column. 0 means the failed upload cleared the mark, so the row
        // can be taken again.
        waitFor("marks cleared") { storedEvents().any { it.first == "first_open" && it.second == 0 } }

        collector.status = 200
        analytics.logEvent("urgent", options = AnalyticsOptions(0))
        // The test never logs "fg". The library records it on its own.
        val all = setOf("first_open", "fg", "urgent")
        waitFor("everything uploaded") { collector.uploadedNames().toSet() == all }
        // With batchLimit 2 and three events, at least two successful requests are needed.
        assertTrue(collector.bodies.size >= 2)
        waitFor("uploaded rows deleted") { storedEvents().isEmpty() }

        // Comparing list size with set size shows that no event was uploaded twice.
        assertEquals(all.size, collector.uploadedNames().size)
        for (body in collector.bodies) {
            assertEquals(10, body["version"].asInt)
            assertTrue(body.getAsJsonArray("events").size() <= 2)
            assertEquals(context.packageName, body.getAsJsonObject("deviceInfo")["appId"].asString)
        }
        assertEquals(all.size, analytics.getEventsStatics().uploaded)
        // takeRequest returns the earliest recorded request, which is the failed first_open
        // upload, and its Content-Encoding header must be set.
        assertFalse(server.server.takeRequest().getHeader("Content-Encoding").isNullOrEmpty())
    }
}
