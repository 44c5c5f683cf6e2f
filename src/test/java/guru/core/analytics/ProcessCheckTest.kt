/*
 * With checkProcess on and a mainProcessName that differs from the test's process, initialize is
 * expected to log error_process with a "process" parameter and to enqueue no periodic work.
 * WorkManager is started by hand because there is no CollectorRule, and no upload is checked.
 */
package guru.core.analytics

import androidx.work.WorkManager
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvent
import guru.core.analytics.TestSupport.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessCheckTest {
    @Test
    fun anotherProcessLogsErrorProcessInsteadOfEnqueuingWork() {
        TestSupport.startWorkManager()
        GuruAnalytics.INSTANCE.initialize(
            context, checkProcess = true, mainProcessName = "com.example.app:main",
            defaultBaseUrl = "http://127.0.0.1:9/"
        )

        waitFor("error_process stored") { storedEvent("error_process") != null }
        assertTrue(storedEvent("error_process")!!.getAsJsonObject("params").has("process"))
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("GuruAnalytics").get().isEmpty())
    }
}
