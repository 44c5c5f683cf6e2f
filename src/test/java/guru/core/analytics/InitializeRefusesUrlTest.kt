/*
 * Checks that initialize throws IllegalArgumentException at once when the base URL's scheme is not
 * http, here ftp.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeRefusesUrlTest {
    @Test
    fun urlWithoutHttpSchemeIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            GuruAnalytics.INSTANCE.initialize(context, defaultBaseUrl = "ftp://collect.example/")
        }
    }
}
