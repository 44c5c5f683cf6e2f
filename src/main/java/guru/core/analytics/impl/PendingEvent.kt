/*
 * Pairs an event with its delivery options and stamps its creation time on a monotonic clock.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

class PendingEvent(val item: EventItem, val options: AnalyticsOptions) {
    val at = SystemClock.elapsedRealtime()
}
