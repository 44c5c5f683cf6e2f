package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

/**
 * Receives what GuruAnalyticsImpl hands on: events, property changes and removals.
 */
interface EventDeliver {
    fun deliverEvent(item: EventItem, options: AnalyticsOptions)

    fun deliverProperty(name: String, value: String)

    fun removeProperties(keys: Set<String>)
}
