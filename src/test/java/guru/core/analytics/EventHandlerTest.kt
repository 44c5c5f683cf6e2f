/*
 * Checks that handlers added with addEventHandler receive codes and that a removed one does not.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.handler.AnalyticsCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventHandlerTest {
    @Test
    fun codesReachAddedHandlersOnly() {
        val analytics = GuruAnalytics.INSTANCE
        // Handlers are added after initialize, apart from the listener argument.
        analytics.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/")
        val kept = CopyOnWriteArrayList<Pair<Int, String?>>()
        val removed = CopyOnWriteArrayList<Pair<Int, String?>>()
        // Kept in vals because removal needs the same function object; a fresh lambda would not
        // match.
        val keptHandler: (Int, String?) -> Unit = { code, info -> kept.add(code to info) }
        val removedHandler: (Int, String?) -> Unit = { code, info -> removed.add(code to info) }
        analytics.addEventHandler(keptHandler)
        analytics.addEventHandler(removedHandler)
        analytics.removeEventHandler(removedHandler)

        analytics.setEnableUpload(false)

        // Read without waiting, so ENABLE_UPLOAD and its JSON details reach handlers before
        // setEnableUpload returns.
        assertEquals(AnalyticsCode.ENABLE_UPLOAD.code to "{\"enable\":false}", kept.last())
        assertTrue(removed.isEmpty())
    }
}
