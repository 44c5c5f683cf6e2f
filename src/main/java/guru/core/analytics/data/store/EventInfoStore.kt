/*
 * Holds event context (a session id, user properties, ids and extra params) in BehaviorSubjects
 * and turns each `EventItem` into an `EventEntity` whose body is JSON. `deriveEvent` merges the
 * item's fields, its own params and the extra params into one ordered map, then snapshots the
 * current ids and properties. The ids and extra-param setters build a new map with one added entry
 * and reassign it. User properties are instead edited in place in a ConcurrentHashMap.
 */
package guru.core.analytics.data.store

import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import java.util.LinkedHashMap
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import io.reactivex.subjects.BehaviorSubject

internal object EventInfoStore {
    /**
     * Generated once on first access and shared by every entity that `deriveEvent` builds.
     */
    @JvmStatic
    val SESSION: String by lazy {
        UUID.randomUUID().toString()
    }
    private val propertiesSubject: BehaviorSubject<ConcurrentHashMap<String, String>>

    private val supplementEventParamsSubject: BehaviorSubject<Map<String, Any>>
    private val idsSubject: BehaviorSubject<Map<String, String>>

    init {
        propertiesSubject = BehaviorSubject.createDefault(ConcurrentHashMap<String, String>().apply {
            put("guru_anm", "default")
        })

        supplementEventParamsSubject = BehaviorSubject.createDefault(mapOf("screen_name" to "main"))
        idsSubject = BehaviorSubject.createDefault(HashMap())
    }

    /**
     * The getter hands out the live map held by the subject. `setUserProperty` and
     * `removeUserProperties` change it without emitting; only assigning a new map emits.
     */
    var properties: ConcurrentHashMap<String, String>
        get() = propertiesSubject.value ?: ConcurrentHashMap<String, String>()
        set(value) {
            propertiesSubject.onNext(value)
        }

    private var supplementEventParams: Map<String, Any>
        get() = supplementEventParamsSubject.value ?: mapOf("screen_name" to "main")
        set(value) {
            supplementEventParamsSubject.onNext(value)
        }

    private var ids: Map<String, String>
        get() = idsSubject.value ?: HashMap<String, String>()
        set(value) {
            idsSubject.onNext(value)
        }

    /**
     * Ints widen to Long and Floats to Double. Anything else, Booleans included, is stored as
     * text, e.g. true becomes "true".
     */
    private fun createParamValue(value: Any): ParamValue {
        return when (value) {
            is Int -> {
                ParamValue(int_value = value.toLong())
            }

            is Long -> {
                ParamValue(int_value = value)
            }

            is Double -> {
                ParamValue(float_value = value)
            }

            is Float -> {
                ParamValue(float_value = value.toDouble())
            }

            else -> {
                ParamValue(string_value = value.toString())
            }
        }
    }

    /**
     * `elapsed` is subtracted from the current event time, e.g. eventAt 10000 with elapsed 300
     * gives created_at 9700.
     */
    fun deriveEvent(
        event: EventItem,
        priority: Int = 10,
        uploading: Boolean = false,
        elapsed: Long = 0
    ): EventEntity {
        val params: LinkedHashMap<String, ParamValue> = LinkedHashMap()
        if (!event.itemCategory.isNullOrBlank()) {
            params["item_category"] = ParamValue(string_value = event.itemCategory)
        }
        if (!event.itemName.isNullOrBlank()) {
            params["item_name"] = ParamValue(string_value = event.itemName)
        }
        if (event.value != null) {
            params["value"] = createParamValue(event.value)
        }

        // Null-valued params are skipped. Later writes win on the same key, so event params
        // override the item fields, and the extra params (screen_name) override both.
        event.params?.forEach {
            it.value?.let { value -> params[it.key] = createParamValue(value) }
        }

        // Because the map is a LinkedHashMap, overwriting an existing key keeps its original
        // position in the JSON.
        supplementEventParams.forEach {
            params[it.key] = createParamValue(it.value)
        }

        // The same id serves as `request_id` in the body and as the entity id.
        val uuid = UUID.randomUUID().toString()
        val eventAt = (DateTimeUtils.eventAt() - elapsed)

        val eventValue = Event(
            created_at = eventAt,
            event_name = event.eventName,
            ids = ids,
            params = params,
            properties = properties,
            request_id = uuid
        )

        // Properties are read from the live map at serialization time; later edits do not change
        // this body.
        val bodyRequest: String = GsonUtil.gson.toJson(eventValue)
        return EventEntity(
            id = uuid,
            session = SESSION,
            bodyRequest = bodyRequest,
            userId = "",
            priority = priority,
            uploading = if (uploading) 1 else 0,
            createdAt = eventAt,
            eventName = event.eventName,
            10
        )
    }

    fun removeUserProperties(keys: Set<String>) {
        // Keys that are absent are simply ignored by `remove`.
        if (keys.isEmpty()) return
        for (key in keys) {
            properties.remove(key)
        }
    }

    fun setAdId(adId: String) {
        setIds("adId", adId)
    }

    fun setAdjustId(adjustId: String) {
        setIds("adjustId", adjustId)
    }

    fun setDeviceId(deviceId: String) {
        setIds("deviceId", deviceId)
    }

    fun setFirebaseId(firebaseId: String) {
        setIds("firebaseId", firebaseId)
    }

    /**
     * Replaces only screen_name and keeps any other extra params.
     */
    fun setScreen(screen: String) {
        supplementEventParams = supplementEventParams.plus("screen_name" to screen)
    }

    fun setUid(uid: String) {
        setIds("uid", uid)
    }

    /**
     * Null becomes an empty string because ConcurrentHashMap rejects null values.
     */
    fun setUserProperty(name: String, value: String?) {
        properties[name] = value ?: ""
    }

    /**
     * Reassigning makes the subject emit a new map; an existing id under the same name is
     * overwritten.
     */
    private fun setIds(idName: String, id: String) {
        ids = ids.plus(idName to id)
    }
}
