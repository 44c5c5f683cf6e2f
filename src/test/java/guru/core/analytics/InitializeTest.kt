/*
 * Checks that initialize reports its steps in order through the listener, publishes its state as
 * JSON, stores the base URL and opens the database. It also checks that debug follows setDebug.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeReportsEachStepAndSetsDebug() {
        // Guarded by a lock since the listener may run on other threads.
        val codes = mutableListOf<Pair<Int, String?>>()
        GuruAnalytics.INSTANCE.initialize(
            context, batchLimit = 5, debug = true, defaultBaseUrl = "http://127.0.0.1:9/",
            listener = { code, info -> synchronized(codes) { codes.add(code to info) } }
        )

        val steps = listOf(
            AnalyticsCode.INIT_STEP_1, AnalyticsCode.INIT_STEP_2, AnalyticsCode.INIT_STEP_3,
            AnalyticsCode.INIT_STEP_4, AnalyticsCode.INIT_STEP_5, AnalyticsCode.INIT_STEP_6,
            AnalyticsCode.INIT_STEP_7, AnalyticsCode.INIT_STEP_8, AnalyticsCode.STATE_INITIALIZED,
            AnalyticsCode.INIT_STEP_9
        ).map { it.code }
        // Read without waiting, so all these codes arrive before initialize returns.
        val seen = synchronized(codes) { codes.map { it.first } }
        // Filtering drops other codes; equality then means each step comes exactly once and in
        // this order, with STATE_INITIALIZED before step 9.
        assertEquals(steps, seen.filter { it in steps })
        val state = synchronized(codes) { codes.first { it.first == AnalyticsCode.STATE_INITIALIZED.code }.second!! }
        assertTrue(state, state.contains("\"uploadEventBaseUri\":\"http://127.0.0.1:9/\""))
        assertTrue(state, state.contains("\"batchLimit\":5"))
        // The URL is written to preferences later, so this check needs a wait.
        waitFor("URL stored") { TestSupport.preferences().getString("upload_event_base_url", null) == "http://127.0.0.1:9/" }

        // The database is open and the start-up events are stored.
        waitFor("first_open stored") { TestSupport.storedEvent("first_open") != null }

        assertTrue(GuruAnalytics.INSTANCE.isDebug())
        GuruAnalytics.INSTANCE.setDebug(false)
        assertFalse(GuruAnalytics.INSTANCE.isDebug())
    }
}
