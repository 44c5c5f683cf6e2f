/*
 * Calls the ConnectivityManager callbacks that the library registered, by hand, to show that
 * uploads follow connectivity. Losing one of two networks still lets events upload. Losing the
 * last network keeps events in the database, and a later onAvailable sends them and reports
 * NETWORK_LOST and NETWORK_AVAILABLE to the listener. The one-hour upload period keeps the
 * periodic upload out of the way, so uploads come only from priority 0 events and from
 * reconnecting.
 */
package guru.core.analytics

import android.net.ConnectivityManager
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvent
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun losingTheConnectionStopsUploadsAndRegainingItRestartsThem() {
        val codes = CopyOnWriteArrayList<Int>()
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, uploadPeriodInSecond = 3600, defaultBaseUrl = server.url,
            listener = { code, _ -> codes.add(code) })
        waitFor("first upload") { "first_open" in collector.uploadedNames() }

        // The system calls the registered network callbacks.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val callbacks = shadowOf(manager).networkCallbacks
        // Wi-Fi and cellular both up: losing one of them leaves the device online.
        val cellular = ShadowNetwork.newInstance(99)
        callbacks.forEach { it.onAvailable(network); it.onAvailable(cellular); it.onLost(cellular) }
        analytics.logEvent("still_online", options = AnalyticsOptions(0))
        waitFor("upload on the remaining network") { "still_online" in collector.uploadedNames() }

        callbacks.forEach { it.onLost(network) }
        analytics.logEvent("offline", options = AnalyticsOptions(0))
        waitFor("offline stored") { storedEvent("offline") != null }
        // The half-second pause gives any upload sent in error time to reach the collector before
        // the test checks that none arrived. A stored row alone does not prove that nothing was
        // sent.
        Thread.sleep(500)
        assertFalse("offline" in collector.uploadedNames())

        callbacks.forEach { it.onAvailable(network) }
        // No new event is logged here, so onAvailable on its own must send the stored "offline"
        // row.
        waitFor("upload after reconnecting") { "offline" in collector.uploadedNames() }
        waitFor("codes") { codes.containsAll(listOf(AnalyticsCode.NETWORK_LOST.code, AnalyticsCode.NETWORK_AVAILABLE.code)) }
    }
}
