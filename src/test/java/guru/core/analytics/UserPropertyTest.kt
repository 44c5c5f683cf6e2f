/*
 * Checks the rules for setUserProperty keys, and that sets and removals apply in call order. The
 * result is read both through the callback of getUserProperties and through peakUserProperties. A
 * "guru_anm" entry with value "default" is expected although the test never sets it.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPropertyTest {
    /**
     * Waits for the callback with a latch and copies the map, so later changes cannot alter the
     * result. If no callback comes within 5 seconds, the test fails.
     */
    private fun properties(): Map<String, String> {
        val latch = CountDownLatch(1)
        var result: Map<String, String> = emptyMap()
        GuruAnalytics.INSTANCE.getUserProperties { result = HashMap(it); latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun propertiesAreSetAndRemovedInOrder() {
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/")
        // Refused keys: empty, starting with a digit, containing a space, and 25 characters long.
        // The 24-character key set next is accepted.
        for (key in listOf("", "9lives", "a b", "k".repeat(25))) {
            assertThrows(key, IllegalArgumentException::class.java) { analytics.setUserProperty(key, "v") }
        }

        analytics.setUserProperty("k".repeat(24), "long")
        analytics.setUserProperty("plan", "gold")
        analytics.setUserProperty("level", "3")
        analytics.removeUserProperty("plan")
        // Expected after these calls: "plan" was removed, and "level" and the long key remain.
        assertEquals(mapOf("guru_anm" to "default", "k".repeat(24) to "long", "level" to "3"), properties())

        analytics.removeUserProperties(setOf("level", "k".repeat(24)))
        assertEquals(mapOf("guru_anm" to "default"), properties())
        assertEquals(mapOf("guru_anm" to "default"), analytics.peakUserProperties())
    }
}
