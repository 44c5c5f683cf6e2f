/*
 * Checks that the audit snapshot is JSON that moves from uninitialized to started, counted and
 * connected after initialize.
 */
package guru.core.analytics

import com.google.gson.JsonParser
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditSnapshotTest {
    private fun snapshot() = JsonParser.parseString(GuruAnalytics.INSTANCE.snapshotAnalyticsAudit()).asJsonObject

    @Test
    fun snapshotShowsTheAuditState() {
        // Set up before initialize; the later wait expects connectionState to turn true.
        TestSupport.connectWifi()
        assertEquals(false, snapshot()["initialized"].asBoolean)
        GuruAnalytics.INSTANCE.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/")
        GuruAnalytics.INSTANCE.logEvent("one")

        waitFor("dispatcher started") { snapshot()["eventDispatcherStarted"].asBoolean }
        // initialize adds two events of its own, so a single logEvent brings total to 3.
        waitFor("three events counted") { snapshot()["total"].asInt == 3 }
        waitFor("connection seen") { snapshot()["connectionState"].asBoolean }
        val snapshot = snapshot()
        assertEquals(true, snapshot["initialized"].asBoolean)
        assertEquals(true, snapshot["engineInitialized"].asBoolean)
        assertEquals(3, snapshot["sessionTotal"].asInt)
        // No upload succeeds against this base URL, so uploaded stays 0.
        assertEquals(0, snapshot["uploaded"].asInt)
    }
}
