/*
 * Checks that logEvent refuses badly formed names and that a stored event carries its typed
 * parameters together with the uid, user properties and screen that were set before it. Events are
 * read back from the database through TestSupport, not from an upload, so no collector is started
 * and the base URL only needs to parse.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvent
import guru.core.analytics.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogEventTest {
    @Test
    fun namesAreCheckedAndEventsStoredWithTheirContext() {
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/")

        // Each of these names must throw: empty, starting with a digit, containing a hyphen, and
        // 129 characters long. "test" is refused too, even though its shape is valid. The
        // 128-character name logged next is the longest that is accepted.
        for (name in listOf("", "1st", "level-up", "a".repeat(129), "test")) {
            assertThrows(name, IllegalArgumentException::class.java) { analytics.logEvent(name) }
        }
        analytics.logEvent("a".repeat(128))

        analytics.setUid("user-1")
        analytics.setUserProperty("plan", "gold")
        // In the map, "nothing" is null and is expected to be dropped. "item_category" in the map
        // is expected to override the itemCategory argument.
        analytics.logEvent(
            "level_up", itemCategory = "game", value = 3,
            parameters = mapOf("ratio" to 0.5f, "won" to true, "nothing" to null, "item_category" to "override")
        )

        waitFor("level_up stored") { storedEvent("level_up") != null }
        val event = storedEvent("level_up")!!
        val params = event.getAsJsonObject("params")
        assertEquals(3, params.getAsJsonObject("value")["int_value"].asInt)
        assertEquals(0.5, params.getAsJsonObject("ratio")["float_value"].asDouble, 0.0)
        assertEquals("true", params.getAsJsonObject("won")["string_value"].asString)
        assertEquals("override", params.getAsJsonObject("item_category")["string_value"].asString)
        assertFalse(params.has("nothing"))
        // "main" is expected as screen_name although this test never calls setScreen.
        assertEquals("main", params.getAsJsonObject("screen_name")["string_value"].asString)
        assertEquals("user-1", event.getAsJsonObject("ids")["uid"].asString)
        assertEquals("gold", event.getAsJsonObject("properties")["plan"].asString)
        // Only the length of request_id is checked: 36 characters.
        assertEquals(event["request_id"].asString.length, 36)
        // Storing is asynchronous, so the long-named event gets its own wait instead of being read
        // at once.
        waitFor("long name stored") { storedEvent("a".repeat(128)) != null }
    }
}
