/*
 * A process-wide registry of callbacks that receive an analytics status code as an Int, plus an
 * optional string. Any component can notify through INSTANCE. The map variant turns its extras
 * into JSON with Gson before fanning out. A null or empty map is sent as null.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

internal class EventHandler private constructor() {
    companion object {
        val INSTANCE by lazy { EventHandler() }
    }

    /**
     * The copy-on-write set ignores a second add of the same lambda instance. Notification
     * iterates over a snapshot, so a callback may add or remove listeners while being called.
     */
    private val listeners = CopyOnWriteArraySet<(Int, String?) -> Unit>()

    fun addEventHandler(callback: (Int, String?) -> Unit) {
        listeners.add(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun hasListener(): Boolean = listeners.isNotEmpty()

    fun notifyEventHandler(code: AnalyticsCode, errorInfo: String? = null) {
        if (listeners.isEmpty()) return
        listeners.forEach { it.invoke(code.code, errorInfo) }
    }

    fun removeEventHandler(callback: (Int, String?) -> Unit) {
        listeners.remove(callback)
    }

    fun notifyEventHandler(code: AnalyticsCode, extMap: Map<String, Any?>?) {
        // Returning before serialization avoids building JSON that nobody would receive.
        if (listeners.isEmpty()) return
        return notifyEventHandler(
            code,
            if (extMap.isNullOrEmpty()) null else GsonUtil.gson.toJson(extMap)
        )
    }
}
