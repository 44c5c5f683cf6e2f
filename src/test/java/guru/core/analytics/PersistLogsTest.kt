/*
 * Turns on debug and persistLogs, then checks that zipLogs returns an archive holding the main log
 * and an event record that mentions first_open. The archive is built again on every poll, because
 * the record is written only after the upload. Each entry is read as text and keyed by its path
 * inside the zip.
 */
package guru.core.analytics

import android.os.Environment
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitFor
import java.util.zip.ZipFile
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistLogsTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    @Test
    fun logLinesAndEventRecordsAreWrittenAndZipped() {
        // Set before initialize, as the device's storage would already be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        GuruAnalytics.INSTANCE.initialize(
            context, debug = true, persistLogs = true, uploadPeriodInSecond = 3600,
            defaultBaseUrl = server.url
        )
        // In debug mode each uploaded event is also written to the event log.
        var texts = emptyMap<String, String>()
        // The record is written after the uploaded row is deleted.
        waitFor("first_open recorded") {
            val zip = GuruAnalytics.INSTANCE.zipLogs(context)
            assertNotNull(zip)
            texts = ZipFile(zip!!).use { file ->
                file.entries().toList().filter { !it.isDirectory }
                    .associate { it.name to file.getInputStream(it).reader().readText() }
            }
            // Entries match by prefix, so any entry whose name starts with logs/event.dat counts.
            texts.filterKeys { it.startsWith("logs/event.dat") }.values.any { it.contains("first_open") }
        }
        val main = texts.filterKeys { it.startsWith("logs/main.log") }.values.joinToString()
        // On failure the message lists the archive's entry names.
        assertTrue(texts.keys.toString(), main.contains("initialize batchLimit"))
    }
}
