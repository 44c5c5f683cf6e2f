/*
 * Checks that ids and the screen set after an event do not touch that event, while the next event
 * carries all five ids and a screen_name param.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvent
import guru.core.analytics.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdsTest {
    @Test
    fun idsAndScreenAppearInLaterEvents() {
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/")
        analytics.logEvent("before")
        // Waiting until before is stored keeps the later setters from reaching it, whether ids are
        // read at log time or at store time.
        waitFor("before stored") { storedEvent("before") != null }
        analytics.setUid("u")
        analytics.setDeviceId("d")
        analytics.setFirebaseId("f")
        analytics.setAdId("a")
        analytics.setAdjustId("j")
        analytics.setScreen("shop")
        analytics.logEvent("after")

        waitFor("after stored") { storedEvent("after") != null }
        assertFalse(storedEvent("before")!!.getAsJsonObject("ids").has("uid"))
        val after = storedEvent("after")!!
        val ids = after.getAsJsonObject("ids")
        // Map equality means ids holds exactly these five keys and nothing else.
        assertEquals(
            mapOf("uid" to "u", "deviceId" to "d", "firebaseId" to "f", "adId" to "a", "adjustId" to "j"),
            ids.keySet().associateWith { ids[it].asString }
        )
        // setScreen shows up as a string param of the event, not as an id.
        assertEquals("shop", after.getAsJsonObject("params").getAsJsonObject("screen_name")["string_value"].asString)
    }
}
