/*
 * Checks that uploads reach a host name that never resolves by going through the configured
 * uploadIpAddresses. It also checks that the server's Date header sets event times.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvents
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.model.AnalyticsOptions
import java.net.InetAddress
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsFallbackTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun unresolvableHostIsReachedThroughConfiguredAddressesAndServerDateSetsEventTime() {
        // Every collector response carries this Date, far from the test clock.
        collector.date = "Mon, 01 Jan 2001 00:00:00 GMT"
        val analytics = GuruAnalytics.INSTANCE
        // The .invalid name never resolves by DNS. The unparsable first address must be passed
        // over, so the server's literal address is the one used.
        analytics.initialize(
            context, uploadPeriodInSecond = 3600,
            defaultBaseUrl = "http://collector.invalid:${server.server.port}/",
            uploadIpAddresses = listOf("not-an-ip", InetAddress.getByName(server.server.hostName).hostAddress)
        )
        waitFor("upload through the configured address") { "first_open" in collector.uploadedNames() }
        // The Date header is read once the response is back, before the uploaded row is deleted.
        waitFor("upload finished on the client") { storedEvents().isEmpty() }
        // The earliest request still names collector.invalid in its Host header, even though it
        // went to the listed address.
        assertTrue(server.server.takeRequest().getHeader("Host")!!.startsWith("collector.invalid"))

        // Priority 0 starts an upload at once, despite the 3600-second period.
        analytics.logEvent("calibrated", options = AnalyticsOptions(0))
        waitFor("calibrated uploaded") { "calibrated" in collector.uploadedNames() }
        val event = collector.bodies.flatMap { it.getAsJsonArray("events") }
            .map { it.asJsonObject }.first { it["event_name"].asString == "calibrated" }
        // 2001-01-01T00:00:00Z, plus at most a minute of test time.
        val createdAt = event["created_at"].asLong
        // created_at follows the server's clock and not the device's: it lands within a minute
        // after the Date that was sent.
        assertTrue("$createdAt", createdAt in 978_307_200_000L..978_307_260_000L)
    }
}
