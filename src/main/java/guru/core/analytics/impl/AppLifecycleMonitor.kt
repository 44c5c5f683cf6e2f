/*
 * Watches the process lifecycle to drive FgHelper's foreground timer. It tells EventHandler
 * listeners when the app starts and when it pauses.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

class AppLifecycleMonitor(context: Context) {
    companion object {
        private const val TAG = "AppLifecycleMonitor"
    }

    /**
     * Lazy, so the helper is built on first use, either in initialize or on the first lifecycle
     * event.
     */
    private val fgHelper by lazy { FgHelper(context) }

    /**
     * These are process-wide events. Foreground timing runs from ON_START to ON_PAUSE, and again
     * from an ON_RESUME that follows a pause without a stop.
     */
    private val eventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                Timber.d("${TAG}_ON_START")
                fgHelper.start()
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
            }

            Lifecycle.Event.ON_STOP -> {
                Timber.d("${TAG}_ON_STOP")
            }

            Lifecycle.Event.ON_RESUME -> {
                Timber.d("${TAG}_ON_RESUME")
                fgHelper.start()
            }

            Lifecycle.Event.ON_PAUSE -> {
                Timber.d("${TAG}_ON_PAUSE")
                // Stopping first flushes the time since the last tick into the stored duration
                // before listeners hear about the pause.
                fgHelper.stop()
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
            }

            Lifecycle.Event.ON_CREATE -> {
            }

            Lifecycle.Event.ON_DESTROY -> {
            }

            Lifecycle.Event.ON_ANY -> {
            }
        }
    }

    /**
     * Must be called for any monitoring to happen, and on the main thread, as the lifecycle
     * registry requires. If the process is already started, adding the observer can deliver
     * ON_START at once. FgHelper.start calls ensureInitialized itself, so that order is harmless.
     */
    fun initialize() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
        fgHelper.ensureInitialized()
    }
}
