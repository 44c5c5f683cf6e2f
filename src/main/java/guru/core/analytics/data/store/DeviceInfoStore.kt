/*
 * Gathers app, locale, screen and hardware attributes into one map and publishes it through a
 * BehaviorSubject, so `deviceInfo` returns the latest map, or an empty one until `setDeviceInfo`
 * runs. `setDeviceInfo` builds a fresh map, stores it, then reports it to the event handler under
 * `INIT_DEVICE_INFO`.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import java.util.HashMap
import java.util.Locale
import io.reactivex.subjects.BehaviorSubject

internal object DeviceInfoStore {
    private val deviceInfoSubject: BehaviorSubject<Map<String, Any>> =
        BehaviorSubject.createDefault(hashMapOf<String, Any>())

    /**
     * Assigning replaces the whole map rather than merging keys; the getter falls back to a new
     * empty map when the subject holds no value.
     */
    var deviceInfo: Map<String, Any>
        get() = deviceInfoSubject.value ?: hashMapOf()
        set(value) {
            deviceInfoSubject.onNext(value)
        }

    fun setDeviceInfo(context: Context) {
        val deviceInfo = HashMap<String, Any>()

        deviceInfo["appId"] = context.packageName
        deviceInfo["platform"] = "ANDROID"
        deviceInfo["country"] = Locale.getDefault().country.uppercase()
        deviceInfo["version"] = AndroidUtils.getAppVersion(context)
        deviceInfo["tzOffset"] = AndroidUtils.getZoneOffset()
        deviceInfo["deviceType"] = AndroidUtils.getDeviceType(context)
        deviceInfo["brand"] = Build.BRAND
        deviceInfo["model"] = Build.MODEL
        // Missing window dimensions are stored as 0, so both screen keys are always present.
        deviceInfo["screenH"] = AndroidUtils.getWindowHeight(context) ?: 0
        deviceInfo["screenW"] = AndroidUtils.getWindowWidth(context) ?: 0
        deviceInfo["osVersion"] = Build.VERSION.RELEASE
        deviceInfo["language"] = Locale.getDefault().language

        // The map is published before the handler is notified, so code reading `deviceInfo` during
        // that notification sees the new values.
        deviceInfoSubject.onNext(deviceInfo)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, deviceInfo)
    }
}
