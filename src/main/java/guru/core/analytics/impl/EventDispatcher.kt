/*
 * Routes tracked events into the database. Until start is called, events wait in an in-memory
 * queue. When they are drained, each gets an elapsed value measuring how long it waited. User
 * property changes skip the queue and go straight to EventInfoStore.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal object EventDispatcher : EventDeliver {
    private val pendingEvents = ConcurrentLinkedQueue<PendingEvent>()

    private val started = AtomicBoolean(false)

    /**
     * Drains in FIFO order. elapsed is elapsedRealtime minus the pending event's `at`. For
     * example, at=10000 and now=12500 give elapsed 2500.
     */
    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        while (pendingEvents.isNotEmpty()) {
            // poll can return null if another thread emptied the queue after the size check. The
            // elvis return then ends the drain.
            pendingEvents.poll()?.let {
                val event = EventInfoStore.deriveEvent(
                    event = it.item,
                    priority = it.options.priority,
                    elapsed = SystemClock.elapsedRealtime() - it.at
                )
                GuruAnalyticsDatabase.getInstance().eventDao().addEvent(eventEntity = event)
            } ?: return
        }
    }

    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        // Once started, any still-queued events are written first, so they are stored before this
        // newer one.
        if (started.get()) {
            Timber.d("EventDispatcher deliverEvent!")
            dispatchPendingEvent()
            val event = EventInfoStore.deriveEvent(
                event = item,
                priority = options.priority,
            )
            GuruAnalyticsDatabase.getInstance().eventDao().addEvent(eventEntity = event)
        } else {
            Timber.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(PendingEvent(item = item, options = options))
        }
    }

    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name = name, value = value)
    }

    override fun removeProperties(keys: Set<String>) {
        EventInfoStore.removeUserProperties(keys = keys)
    }

    fun start() {
        // compareAndSet lets only the first call drain the queue and set the audit flag; later
        // calls do nothing.
        if (started.compareAndSet(false, true)) {
            Timber.d("EventDispatcher started!")
            dispatchPendingEvent()
            GuruAnalyticsAudit.eventDispatcherStarted = true
        }
    }
}
