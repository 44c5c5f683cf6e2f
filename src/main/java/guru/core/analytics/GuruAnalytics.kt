/*
 * Defines the analytics client's public API and exposes one shared instance of GuruAnalyticsImpl.
 * The app calls initialize first, then logs events and sets ids and properties. Progress and
 * results come back as (code, details) pairs, through the initialize listener and through handlers
 * added later.
 */
package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.GuruAnalyticsImpl
import java.io.File

/**
 * The public entry point of the analytics client; the app uses [INSTANCE].
 */
abstract class GuruAnalytics {
    companion object {
        @JvmStatic
        val INSTANCE: GuruAnalytics by lazy { GuruAnalyticsImpl() }
    }

    /**
     * The defaults sit on this abstract declaration, since overrides cannot restate them. The
     * tests expect a defaultBaseUrl whose scheme is not http to be refused with
     * IllegalArgumentException.
     */
    abstract fun initialize(
        context: Context,
        batchLimit: Int? = null,
        uploadPeriodInSecond: Long? = null,
        startUploadDelayInSecond: Long? = null,
        eventExpiredInDays: Int? = null,
        debug: Boolean = false,
        persistLogs: Boolean = false,
        listener: ((Int, String?) -> Unit)? = null,
        checkProcess: Boolean = false,
        defaultBaseUrl: String? = null,
        reserved: Long? = null,
        appId: String? = null,
        deviceInfo: String? = null,
        mainProcessName: String? = null,
        enableCronet: Boolean? = null,
        uploadIpAddresses: List<String>? = null
    )

    abstract fun isDebug(): Boolean

    /**
     * The default options give priority 10. AnalyticsOptions(0) sorts the event first and also
     * starts an upload at once.
     */
    abstract fun logEvent(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Number? = null,
        parameters: Map<String, Any?>? = null,
        options: AnalyticsOptions = AnalyticsOptions()
    )

    abstract fun setUid(uid: String)

    abstract fun setDeviceId(deviceId: String)

    abstract fun setFirebaseId(firebaseId: String)

    abstract fun setAdId(adId: String)

    abstract fun setAdjustId(adjustId: String)

    abstract fun setScreen(screenName: String)

    abstract fun setDebug(debug: Boolean)

    abstract fun setEnableUpload(enable: Boolean)

    abstract fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl: String)

    abstract fun setUserProperty(key: String, value: String)

    /**
     * Hands the properties to a callback, while peakUserProperties returns them directly.
     */
    abstract fun getUserProperties(callback: (Map<String, String>) -> Unit)

    abstract fun peakUserProperties(): Map<String, String>

    abstract fun removeUserProperties(keys: Set<String>)

    abstract fun removeUserProperty(key: String)

    abstract fun getEventsStatics(): EventStatistic

    abstract fun addEventHandler(handler: (Int, String?) -> Unit)

    /**
     * Handlers are matched by reference, so remove one with the same function object that was
     * added.
     */
    abstract fun removeEventHandler(handler: (Int, String?) -> Unit)

    abstract fun snapshotAnalyticsAudit(): String

    abstract fun zipLogs(context: Context): File?
}
