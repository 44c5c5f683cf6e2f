/*
 * Measures foreground time with elapsedRealtime. While started, a 5-second ticker adds the time
 * since the last record to a running total and saves that total to preferences. When the total
 * exceeds 40 s, it logs an "fg" event with the duration, notifies listeners and resets to zero.
 * ensureInitialized restores a total saved by an earlier process and flushes it once.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

internal class FgHelper(context: Context) {
    companion object {
        private const val FG_REPORT_INTERVAL_MILLIS = 1000 * 40L
        private const val FG_RECORD_INTERVAL_SECOND = 5L

        /**
         * Shared by all instances, so refresh ticks from every helper run one at a time on one
         * thread.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }

    @Volatile
    private var currentDuration: Long = 0

    /**
     * Set at construction, so the first forced refresh also counts the time from creation to
     * initialization.
     */
    @Volatile
    private var latestRecordAt: Long = SystemClock.elapsedRealtime()

    private val initialized = AtomicBoolean(false)

    private var disposable: Disposable? = null

    private val preferencesManager by lazy {
        PreferencesManager.getInstance(context = context)
    }

    private val preferenceEditor by lazy {
        preferencesManager.sharedPreferencesDirectly.edit()
    }

    private fun logFgEvent(duration: Long) {
        // A duration of zero or less is never logged.
        if (duration <= 0) return
        GuruAnalytics.INSTANCE.logEvent(
            eventName = "fg",
            parameters = mutableMapOf<String, Any>(
                "duration" to duration
            )
        )
        EventHandler.INSTANCE.notifyEventHandler(
            AnalyticsCode.EVENT_FG,
            mapOf("duration" to duration)
        )
    }

    @Synchronized
    private fun refresh(force: Boolean = false): Long {
        val currentAt = SystemClock.elapsedRealtime()
        val difference = currentAt - latestRecordAt
        currentDuration += difference
        latestRecordAt = currentAt
        if (force || currentDuration > FG_REPORT_INTERVAL_MILLIS) {
            logFgEvent(currentDuration.coerceAtLeast(1))
            currentDuration = 0
        }
        // commit writes synchronously, so the unreported remainder survives the process and
        // ensureInitialized can pick it up.
        preferenceEditor.putLong("total_duration_fg_event", currentDuration).commit()
        return currentDuration
    }

    internal fun ensureInitialized() {
        if (initialized.compareAndSet(false, true)) {
            currentDuration = preferencesManager.totalDurationFgEvent ?: 0
            refresh(force = true)
        }
    }

    fun start() {
        ensureInitialized()
        // Resetting the mark keeps time spent in the background before this start out of the
        // total. The interval's first tick fires at once.
        latestRecordAt = SystemClock.elapsedRealtime()
        // Disposing the old ticker keeps a start followed by another start, such as ON_START then
        // ON_RESUME, from running two tickers.
        disposable?.dispose()
        disposable = Flowable.interval(
            0,
            FG_RECORD_INTERVAL_SECOND,
            TimeUnit.SECONDS
        ).observeOn(scheduler).subscribe({ refresh() }) {
            Timber.tag("FgHelper").e(it)
        }
        GuruAnalyticsAudit.fgHelperInitialized = true
    }

    fun stop() {
        disposable?.dispose()
        // Counts the time from the last tick to now. Below the threshold, it is only saved, not
        // logged.
        refresh()
    }
}
