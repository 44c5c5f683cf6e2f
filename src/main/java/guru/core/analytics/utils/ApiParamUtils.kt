/*
 * Builds the upload body as raw JSON: each event's stored bodyRequest is inserted verbatim into an
 * array, next to version 10 and the serialized device info.
 */
package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore

internal object ApiParamUtils {
    fun generateApiParam(events: List<EventEntity>): String {
        val deviceInfo = GsonUtil.gson.toJson(DeviceInfoStore.deviceInfo)
        val eventsToString = events.joinToString(",") { it.bodyRequest }
        return """{"version":10,"events":[$eventsToString],"deviceInfo":$deviceInfo}"""
    }
}
