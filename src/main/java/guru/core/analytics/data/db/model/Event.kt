package guru.core.analytics.data.db.model

import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * The JSON body of one event, as the collector receives it.
 */
data class Event(
    val created_at: Long,
    val event_name: String,
    val ids: Map<String, String>,
    val params: LinkedHashMap<String, ParamValue>,
    val properties: ConcurrentHashMap<String, String>,
    val request_id: String
)
