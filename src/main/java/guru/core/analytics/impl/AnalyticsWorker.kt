/*
 * A WorkManager job that prepares logging, the database and device info, then checks stored events
 * and uploads them. It reports success whether the upload chain succeeds or fails.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.log.PersistentTree
import io.reactivex.Single
import timber.log.Timber

internal class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {
    companion object {
        const val WORKER_ID = "GuruAnalytics"
        const val WORKER_TAG = "Analytics"
    }

    override fun createWork(): Single<Result> {
        Timber.plant(
            PersistentTree(context)
        )
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)
        Timber.d("OnWork..")
        val eventEngine = EventEngine(context)
        // validateEvents yields a (deleted, reset) pair. Every item from uploadEvents(500) is
        // collected into a list, so the Single finishes only after the upload stream completes.
        // onErrorReturn turns any error into success, so WorkManager never sees a failure result
        // here.
        return eventEngine.validateEvents().doOnSuccess {
            Timber.d("validateEvents deleted:${it.first} reset:${it.second}")
        }.toFlowable().flatMap { eventEngine.uploadEvents(500) }.map { true }
            .toList().map { Result.success() }.onErrorReturn { Result.success() }
    }
}
