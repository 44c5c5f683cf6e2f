package guru.core.analytics.impl

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.log.PersistentTree
import v.c.y_2

internal class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {
    companion object {
        const val WORKER_ID = "GuruAnalytics"
        const val WORKER_TAG = "Analytics"
    }

    override fun createWork(): y_2<Result> {
        x.a.a.g(
            PersistentTree(context)
        )
        // The database and device info are prepared before the EventEngine is constructed.
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)
        x.a.a.a("OnWork..")
        val eventEngine = EventEngine(context)
        // Both final lambdas yield Result.success(), so no path of this chain returns failure or
        // retry.
        return eventEngine.validateEvents().g {
            x.a.a.a("validateEvents deleted:${it.first} reset:${it.second}")
        }.r().m { eventEngine.uploadEvents(500) }.z { true }
            .Q().l { Result.success() }.n { Result.success() }
    }
}
