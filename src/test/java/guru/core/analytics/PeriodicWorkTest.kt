/*
 * Checks the WorkManager job that initialize enqueues with checkProcess = true: it is unique work
 * "GuruAnalytics" with the tag "Analytics". When the test driver fires it, it deletes rows past
 * expiry and uploads the rest. Rows go straight into the database, bypassing logEvent. The driver
 * meets the constraints and the period delay so the worker runs without waiting the one-hour
 * period.
 */
package guru.core.analytics

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.offMain
import guru.core.analytics.TestSupport.storedEvents
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.handler.AnalyticsCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeriodicWorkTest {
    @get:Rule
    val server = TestSupport.CollectorRule()
    private val collector = server.collector

    /**
     * The name serves as the row id and as event_name in the JSON body, so the collector reports
     * it under that name. The row has priority 10 and is not marked as uploading.
     */
    private fun row(name: String, createdAt: Long) =
        EventEntity(name, "s", "{\"event_name\":\"$name\"}", "", 10, 0, createdAt, name, 10)

    @Test
    fun theWorkerDeletesExpiredRowsAndUploadsPendingOnes() {
        val codes = CopyOnWriteArrayList<Int>()
        GuruAnalytics.INSTANCE.initialize(
            context, checkProcess = true, uploadPeriodInSecond = 3600,
            defaultBaseUrl = server.url, listener = { code, _ -> codes.add(code) }
        )
        assertTrue(AnalyticsCode.PERIODIC_WORK_ENQUEUE.code in codes)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("GuruAnalytics").get().single()
        assertTrue(work.tags.contains("Analytics"))
        waitFor("start-up upload") { "first_open" in collector.uploadedNames() }

        offMain {
            GuruAnalyticsDatabase.getInstance().eventDao().addEvents(
                listOf(row("expired", System.currentTimeMillis() - 8 * 86_400_000L), row("pending", System.currentTimeMillis()))
            )
        }
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }

        waitFor("pending uploaded by the worker") { "pending" in collector.uploadedNames() }
        waitFor("rows gone") { storedEvents().isEmpty() }
        // The expired row must be deleted, not sent.
        assertFalse("expired" in collector.uploadedNames())
        // A periodic work goes back to ENQUEUED after a run, ready for its next period.
        waitFor("work enqueued again") {
            WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.ENQUEUED
        }
        // Only the expired row counts as deleted. Rows removed after their upload do not add to
        // this count.
        assertEquals(1, GuruAnalytics.INSTANCE.getEventsStatics().deleted)
    }
}
