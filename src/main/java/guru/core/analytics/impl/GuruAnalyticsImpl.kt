/*
 * Implements the analytics facade. A one-time initialize sets up logging, the database, request
 * headers, Cronet and an EventEngine. Events, user properties and property removals then pass
 * through one single-thread executor to every registered deliver. Delivers sit in a copy-on-write
 * list, with EventDispatcher added before the engine, so each item reaches them in that order. A
 * task queued before initialize fills the list may find no deliver. Initialize reports its
 * progress to EventHandler listeners as numbered steps, then sends a final state map.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.annotation.RequiresPermission
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.cronet.CronetHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.GsonUtil
import guru.core.analytics.utils.SystemProperties
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import timber.log.Timber as logger

internal class GuruAnalyticsImpl : GuruAnalytics() {
    companion object {
        /**
         * logEvent rejects these names with an IllegalArgumentException, even when they pass the
         * format check.
         */
        private val reservedEventNames = setOf("test")
        /**
         * Appears in the initialize log and as "version_code" in the STATE_INITIALIZED map.
         */
        private const val internalVersion = "0.2.1.0"
    }

    /**
     * Analytics initialized indication
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Debug mode, exposed through 'setDebug' and 'isDebug'.
     */
    private var debugMode = false

    /**
     * Event engine
     */
    private var engine: EventEngine? = null

    private var lifecycleMonitor: AppLifecycleMonitor? = null

    /**
     * Event delivers
     */
    private val delivers = CopyOnWriteArrayList<EventDeliver>()

    /**
     * Collect event asynchronously
     */
    private val deliverExecutor = Executors.newSingleThreadExecutor()

    /**
     * Returns at once; the delivers are called later on the executor thread.
     */
    private fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        logger.tag("GuruAnalytics").d("deliverEvent ${item.eventName}!")
        deliverExecutor.execute {
            delivers.forEach { deliver -> deliver.deliverEvent(item, options) }
        }
    }

    private fun deliverProperty(name: String, value: String) {
        logger.tag("GuruAnalytics").d("deliverProperty $name = $value")
        deliverExecutor.execute {
            delivers.forEach { deliver -> deliver.deliverProperty(name, value) }
        }
    }

    @RequiresPermission(allOf = ["android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"])
    override fun initialize(
        context: Context,
        batchLimit: Int?,
        uploadPeriodInSecond: Long?,
        startUploadDelayInSecond: Long?,
        eventExpiredInDays: Int?,
        debug: Boolean,
        persistLogs: Boolean,
        listener: ((Int, String?) -> Unit)?,
        checkProcess: Boolean,
        defaultBaseUrl: String?,
        reserved: Long?,
        appId: String?,
        deviceInfo: String?,
        mainProcessName: String?,
        enableCronet: Boolean?,
        uploadIpAddresses: List<String>?
    ) {
        // Only the first call does any work. Later calls are ignored without notice, even when
        // their arguments differ.
        if (initialized.compareAndSet(false, true)) {
            delivers.add(EventDispatcher)
            //process event handler
            listener?.let { EventHandler.INSTANCE.addEventHandler(it) }
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_1)
            // Debug flag set through a system property naming this package
            val debugByProp = SystemProperties.read("debug.guru.analytics.app") == context.packageName
            if (debugByProp || persistLogs) {
                val persistentTree = PersistentTree(context, debug)
                logger.plant(persistentTree)
            }
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_2)
            var updateEventBaseUrl: String? = SystemProperties.read("debug.guru.analytics.url")
            // debugMode combines the property and the argument, but ServiceLocator.setDebug below
            // receives only the argument.
            debugMode = debugByProp || debug
            logger.d("[${internalVersion}]initialize batchLimit:$batchLimit uploadPeriodInSecond:$uploadPeriodInSecond startUploadDelayInSecond:$startUploadDelayInSecond eventExpiredInDays:$eventExpiredInDays debug:$debugMode debugUrl:$updateEventBaseUrl")
            GuruAnalyticsDatabase.initialize(context.applicationContext)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_3)
            // The debug URL property replaces defaultBaseUrl only when debugByProp is true and the
            // property is non-empty; otherwise defaultBaseUrl is used, which may be null.
            if (!debugByProp || updateEventBaseUrl.isNullOrEmpty()) {
                updateEventBaseUrl = defaultBaseUrl
            }
            DeviceInfoStore.setDeviceInfo(context)
            ServiceLocator.setDebug(debug)
            ServiceLocator.addHeaderParam("X-APP-ID", appId)
            ServiceLocator.addHeaderParam("X-DEVICE-INFO", deviceInfo)
            ServiceLocator.setUploadIpAddress(uploadIpAddresses)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_4)

            // Initialize Cronet
            CronetHelper.init(context, enableCronet) { state->
                if (state) {
                    setUserProperty("guru_anm", "cronet")
                    GuruAnalyticsAudit.useCronet = true
                }
            }
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_5)
            // A blank URL gives a null Uri for the engine. A non-blank URL must parse with a
            // scheme starting with "http", which covers http and https. Otherwise require throws
            // and initialize stops after the earlier steps have already run.
            val uploadEventBaseUri = if (!updateEventBaseUrl.isNullOrBlank()) {
                val uri = runCatching { Uri.parse(updateEventBaseUrl) }.getOrNull()
                require(uri != null && uri.scheme?.startsWith("http") == true) { "initialize updateEventBaseUrl:$updateEventBaseUrl incorrect format" }
                uri
            } else null
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_6)

            // Missing arguments fall back to EventEngine defaults. Expiry takes the max with the
            // default, so an argument below the default yields the default and can only lengthen
            // retention.
            val engine = EventEngine(context,
                    batchLimit ?: EventEngine.DEFAULT_BATCH_LIMIT,
                    uploadPeriodInSecond ?: EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
                    max(EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS, eventExpiredInDays ?: EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS),
                    uploadEventBaseUri)
            // The engine is added after EventDispatcher. start receives the delay as given, which
            // may be null.
            delivers.add(engine)
            engine.start(startUploadDelayInSecond)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_7)
            // The field is assigned only after start. Until then, setEnableUpload does nothing and
            // getEventsStatics returns an empty statistic.
            this.engine = engine

            // If mainProcessName is set and differs from the current process, an error_process
            // event is logged instead of scheduling work. A blank or matching name schedules the
            // periodic worker. With checkProcess false, no periodic work is scheduled at all.
            if(checkProcess) {
                val currentProcess = AndroidUtils.getProcessName(context)
                logger.d("initialize ${mainProcessName==currentProcess} currentProcess:$currentProcess mainProcess:$mainProcessName")
                if(!mainProcessName.isNullOrBlank() && mainProcessName != currentProcess) {
                    // log error
                    if(!currentProcess.isNullOrBlank()) {
                        // This goes through the public facade, so the event passes the same name
                        // checks and delivery queue as caller events.
                        GuruAnalytics.INSTANCE.logEvent("error_process", parameters = mapOf("process" to currentProcess))
                    }
                }else{
                    initAnalyticsPeriodic(context)
                }
            }
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_8)
            // Addresses are joined with "|", for example ["a","b"] becomes "a|b"; a null list
            // gives an empty string.
            val ipAddresses = uploadIpAddresses?.joinToString(separator = "|") ?: ""
            val stateMaps = mapOf(
                "version_code" to internalVersion,
                "batchLimit" to batchLimit,
                "uploadPeriodInSecond" to uploadPeriodInSecond,
                "startUploadDelayInSecond" to startUploadDelayInSecond,
                "eventExpiredInDays" to eventExpiredInDays,
                "uploadEventBaseUri" to "$uploadEventBaseUri",
                "enabledCronet" to (enableCronet ?: false),
                "unloadIpAddress" to ipAddresses,
                "debug" to debug
            )

            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.STATE_INITIALIZED, stateMaps)

            // The saved value is the resolved updateEventBaseUrl, which may be the debug property
            // URL rather than defaultBaseUrl.
            if (!defaultBaseUrl.isNullOrEmpty()) {
                // Save the upload URL to preferences if a default one is provided
                PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl
            }

            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_9)
            @Suppress("DEPRECATION")
            run {
                // This is set last, so the audit reports initialized only once every earlier step
                // has completed.
                GuruAnalyticsAudit.initialized = true
            }
        }
    }

    private fun initAnalyticsPeriodic(context: Context) {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // The worker runs every 6 hours within a 15-minute flex window, and only on a connected
        // network. Failed runs retry with linear backoff starting at 15 minutes.
        val work = PeriodicWorkRequest.Builder(AnalyticsWorker::class.java,
            6, TimeUnit.HOURS,
            15, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
            .addTag(AnalyticsWorker.WORKER_TAG)
            .setConstraints(constraints)
            .build()
        logger.d("initAnalyticsPeriodic")

        // REPLACE means each call cancels any work queued under WORKER_ID and enqueues this
        // request, which restarts its schedule.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                AnalyticsWorker.WORKER_ID,
                ExistingPeriodicWorkPolicy.REPLACE, work
            )
        // Listeners receive the interval settings as text, mirroring the builder values above.
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.PERIODIC_WORK_ENQUEUE, mapOf(
            "repeatInterval" to "6h",
            "flexTimeInterval" to "15m"
        ))
    }


    override fun isDebug(): Boolean {
        return debugMode
    }

    override fun logEvent(
        eventName: String,
        itemCategory: String?,
        itemName: String?,
        value: Number?,
        parameters: Map<String, Any?>?,
        options: AnalyticsOptions
    ) {
        // The name must be 1 to 128 characters, start with a character EventChecker.isAlphabet
        // accepts, and contain nothing containsNonAlphaNumeric flags. For example, "9start" fails
        // the first-character test. The exception is thrown on the caller's thread, before
        // anything is queued.
        require(
            eventName.isNotBlank() &&
                    eventName.length <= 128 &&
                    EventChecker.isAlphabet(eventName[0]) &&
                    !EventChecker.containsNonAlphaNumeric(eventName)
        ) { "name$eventName must contain 1 to 128 alphanumeric characters." }

        require(!reservedEventNames.contains(eventName)) { "Event name($eventName) is reserved and cannot be used" }

        deliverEvent(
            EventItem(eventName, itemCategory, itemName, value, parameters),
            options
        )
    }

    override fun setUid(uid: String) {
        EventInfoStore.setUid(uid)
        logger.d("setUid:$uid")
    }

    override fun setDeviceId(deviceId: String) {
        EventInfoStore.setDeviceId(deviceId)
        logger.d("setDeviceId:$deviceId")
    }

    override fun setFirebaseId(firebaseId: String) {
        EventInfoStore.setFirebaseId(firebaseId)
        logger.d("setFirebaseId:$firebaseId")
    }
    override fun setAdId(adId: String) {
        EventInfoStore.setAdId(adId)
        logger.d("setAdId:$adId")
    }
    override fun setAdjustId(adjustId: String) {
        EventInfoStore.setAdjustId(adjustId)
        logger.d("setAdjustId:$adjustId")
    }
    override fun setScreen(screenName: String) {
        EventInfoStore.setScreen(screenName)
        logger.d("setScreen:$screenName")
    }
    /**
     * This changes only the local flag that isDebug reads; ServiceLocator keeps the value set
     * during initialize.
     */
    override fun setDebug(debug: Boolean) {
        this.debugMode = debug
    }

    override fun setEnableUpload(enable: Boolean) {
        engine?.setEnableUpload(enable)
    }

    override fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl:String) {
        // Only empty text is rejected here. Unlike initialize, this path does not check the
        // scheme.
        require(updateEventBaseUrl.isNotEmpty()){"updateEventBaseUrl:$updateEventBaseUrl is empty"}
        ServiceLocator.updateAnalyticsBaseUrl(context.applicationContext, updateEventBaseUrl)
        PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl
        logger.d("setUploadEventBaseUrl:$updateEventBaseUrl")
    }

    override fun setUserProperty(key: String, value: String) {
        // Same rules as event names, but the limit is 24 characters. The value is not checked.
        require(key.isNotBlank() && key.length <= 24 && EventChecker.isAlphabet(key[0]) && !EventChecker.containsNonAlphaNumeric(key)) { "name$key must contain 1 to 24 alphanumeric characters." }

        deliverProperty(key, value)
    }

    /**
     * The callback runs on the executor thread, after every delivery queued before it.
     */
    override fun getUserProperties(callback: (Map<String, String>) -> Unit) {
        deliverExecutor.execute {
            callback(EventInfoStore.properties)
        }
    }

    /**
     * This reads the store at once on the caller's thread, so properties still queued on the
     * executor may be missing.
     */
    override fun peakUserProperties(): Map<String, String> = EventInfoStore.properties

    override fun removeUserProperties(keys: Set<String>) = removeProperties(keys)

    override fun removeUserProperty(key: String) = removeProperties(setOf(key))

    private fun removeProperties(keys: Set<String>) {
        logger.tag("GuruAnalytics").d("removeProperties $keys")
        deliverExecutor.execute {
            delivers.forEach { deliver -> deliver.removeProperties(keys) }
        }
    }

    /**
     * Before initialize creates the engine, this returns an empty EventStatistic.
     */
    override fun getEventsStatics(): EventStatistic = engine?.getEventsStatics()?: EventStatistic()

    override fun addEventHandler(handler: (Int, String?) -> Unit) = EventHandler.INSTANCE.addEventHandler(handler)
    override fun removeEventHandler(handler: (Int, String?) -> Unit) = EventHandler.INSTANCE.removeEventHandler(handler)

    // -------------------------------------------------------------------------
    // Audit
    // -------------------------------------------------------------------------

    override fun snapshotAnalyticsAudit(): String {
        // The audit snapshot is serialised to JSON with the shared Gson instance.
        val snapshot = GuruAnalyticsAudit.snapshot()
        return GsonUtil.gson.toJson(snapshot)
    }

    // -------------------------------------------------------------------------
    // Logs
    // -------------------------------------------------------------------------

    override fun zipLogs(context: Context): File? {
        // A new PersistentTree is built on each call, and any exception while zipping yields null.
        return runCatching { PersistentTree(context).zipLogs() }.getOrNull()
    }
}
