/*
 * Turns delivered events into background upload passes and keeps the local event store trimmed.
 * Each delivered event sends a signal that is buffered by time or count. Once started, buffered
 * signals, forced triggers and network changes start a pass, but only while the network is
 * connected and uploads are enabled. A pass loads and marks stored events on a single-thread
 * database scheduler, splits them into batches of batchLimit, posts each batch and deletes the
 * ones accepted. Failed batches are reset for a later pass. Counts of all, uploaded and deleted
 * events are kept in preferences and copied into GuruAnalyticsAudit.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode.DELETE_EXPIRED
import guru.core.analytics.handler.AnalyticsCode.ENABLE_UPLOAD
import guru.core.analytics.handler.AnalyticsCode.ERROR_DELETE_EXPIRED
import guru.core.analytics.handler.AnalyticsCode.ERROR_LOAD_MARK
import guru.core.analytics.handler.AnalyticsCode.EVENT_FIRST_OPEN
import guru.core.analytics.handler.AnalyticsCode.STATE_START_WORK
import guru.core.analytics.handler.AnalyticsCode.UPLOAD_FAIL
import guru.core.analytics.handler.AnalyticsCode.UPLOAD_SUCCESS
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils.isInternetAvailable
import guru.core.analytics.utils.ApiParamUtils.generateApiParam
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.DateTimeUtils.eventAt
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * EventEngine is the background event upload engine for GuruAnalytics.
 *
 * Responsibilities:
 * - Receive events from EventDispatcher by upload period or batch limit
 * - Mark-for-upload events in database through DAO
 * - Split large event lists into smaller batches
 * - Upload events through GuruRepository API
 * - Delete uploaded events from the local database
 * - Delete expired events locally
 * - Re-enable previously uploaded events when upload fails
 * - Handle network availability changes and app lifecycle changes
 */
class EventEngine(private val context: Context,
                  private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
                  private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
                  private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
                  private val uploadEventBaseUri: Uri? = null) : EventDeliver{



    /**
     * Built on first use from the application context and the optional base Uri, so nothing
     * touches the repository before an upload actually runs.
     */
    private val guruRepository by lazy {
        ServiceLocator.provideGuruRepository(context.applicationContext, uploadEventBaseUri)
    }

    private val preferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }

    private val lifecycleMonitor = AppLifecycleMonitor(context)

    private var compositeDisposable = CompositeDisposable()

    /**
     * Each emission stands for one delivered event, and only how many arrive in a buffer matters.
     * As a PublishSubject, it drops emissions made before pollEvents subscribes.
     */
    private val pendingEventSubject: PublishSubject<Int> = PublishSubject.create()

    private val forceUploadSubject: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Lets start run its setup once per instance, even when it is called again or from several
     * threads.
     */
    private val started = AtomicBoolean(false)

    /**
     * Read by the polling chain's filter on every trigger. While false, triggers are dropped, not
     * deferred.
     */
    private var enableUpload = true


    companion object{
        const val DEFAULT_BATCH_LIMIT = 25
        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS = 60L
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7

        private const val TAG = "UploadEvents"

        /**
         * One thread that runs start's delayed work and the batching and upload stage of each
         * pass, in submission order.
         */
        private val scheduler: Scheduler = Schedulers.from(
            Executors.newSingleThreadExecutor()
        )

        /**
         * One thread for expiry cleanup, loading and marking events, and the handling of upload
         * results, so these database steps never overlap.
         */
        private val dbScheduler: Scheduler = Schedulers.from(
            Executors.newSingleThreadExecutor()
        )

        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())



        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).d(message, *args)
            }
        }

        /**
         * Writes an uploaded event at PersistentTree.PRIORITY_EVENT with its creation time, name
         * and request body.
         */
        fun logEvent(entity: EventEntity) {
            Timber.log(
                PersistentTree.PRIORITY_EVENT,
                "[${dateTimeFormatter.format(entity.createdAt)}] ${entity.eventName} ${entity.bodyRequest}"
            )
        }

    }



    /**
     * Only starts a pass after the connection flowable has emitted at least once, because the
     * trigger is joined to it through combineLatest.
     */
    private fun forceUpload() {
        forceUploadSubject.onNext(true)
    }

    private fun increaseEventCount() {
        // A missing stored count is treated as 0, so the first event writes 1, and a stored 41
        // becomes 42.
        var count = (preferencesManager.eventCountAll ?: 0) + 1
        preferencesManager.eventCountAll = count
        GuruAnalyticsAudit.total = count
        /** for audit */
        GuruAnalyticsAudit.sessionTotal = GuruAnalyticsAudit.sessionTotal + 1
    }

    /**
     * Uploads a single event at once, bypassing the buffer. When offline, the event is stored and
     * nothing is posted. When online, it is posted with realtime=true, so a failure inserts it
     * into the database instead of resetting an existing mark.
     */
    private fun logEventWithoutDelay(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Int? = null,
        parameters: Map<String, Any>? = null
    ) {

        val eventItem = EventItem(eventName, itemCategory, itemName, value, parameters)

        val entity: EventEntity = EventInfoStore.deriveEvent(eventItem)

        compositeDisposable.add(
            Flowable.just(mutableListOf(entity))
                .flatMap { entities ->
                    if (!isInternetAvailable(context)) {
                        GuruAnalyticsDatabase.getInstance().eventDao().addEvents(entities)
                        Flowable.empty()
                    } else {
                        Flowable.just(entities)
                    }
                }
                .flatMapSingle { uploadEventsInternal(it, true) }
                .subscribe({

                }, { ex ->
                    Timber.d(ex)
                })
        )
    }

    /**
     * Add a first open event on the first execution
     */
    private fun logFirstOpen() {
        // Runs only when the flag is exactly true, and clears it after logging so first_open is
        // sent once.
        if (preferencesManager.isFirstOpen == true) {
            GuruAnalytics.INSTANCE.logEvent("first_open", null, null, null, null, AnalyticsOptions(0))
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(EVENT_FIRST_OPEN)
        }
    }

    private fun pollEvents() {

        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")

        // A buffer closes after uploadPeriodInSeconds or once batchLimit signals have arrived,
        // whichever comes first. With the defaults, that is 60 seconds or 25 events. A timed
        // buffer can also close empty, so a pass is still tried each period.
        val pendingEventFlowable = pendingEventSubject
            .buffer(uploadPeriodInSeconds, TimeUnit.SECONDS, batchLimit)
            .toFlowable(BackpressureStrategy.DROP)
            .doOnNext {
                logDebug("pendingEvent ${it.size}")
            }

        val networkConnectFlowable = ConnectionStateMonitor
            .getConnectStateFlowable()
            .doOnNext {
                GuruAnalyticsAudit.connectionState = it
                logDebug("network $it")
            }

        val forceUploadFlowable = forceUploadSubject
            .toFlowable(BackpressureStrategy.DROP)

        // combineLatest emits on a new trigger and on a connection change, once both sides have
        // emitted. The value passed on is the connection state, so reconnecting alone also starts
        // a pass that picks up stored events.
        compositeDisposable.add(
            Flowable.combineLatest(
                Flowable.merge(
                    pendingEventFlowable,
                    forceUploadFlowable
                ),
                networkConnectFlowable,
                { _, connected ->
                    connected
                })
                .filter {
                    logDebug("pollEvent filter $it")
                    it
                }
                .filter { enableUpload }
                // A failed pass ends only itself, so later triggers still start passes.
                .flatMap { uploadEvents().onErrorResumeNext(Flowable.empty()) }
                .subscribe()
        )
    }

    /**
     * Purges expired events once at start. Failures are already turned into (-1, -1) inside
     * validateEvents, so only unexpected errors reach the error callback.
     */
    private fun prepare() {
        compositeDisposable.add(
            validateEvents()
                .subscribe(
                    { deleteResult ->
                        Timber.d("validateEvents deleted:${deleteResult.first} reset:${deleteResult.second}")
                    },
                    { ex ->
                        Timber.d(ex)
                    }
                )
        )
    }

    private fun splitEntities(entities: List<EventEntity>): Flowable<List<EventEntity>> {
        val entityNum = entities.size
        // With 60 entities and batchLimit 25, chunkNum is ceil(2.4) = 3, giving index ranges
        // [0,25), [25,50) and [50,60). An empty list gives no batches.
        val chunkNum = ceil(entityNum.toDouble() / batchLimit).toInt()
        val result = ArrayList<List<EventEntity>>(chunkNum)
        for (i in 0 until chunkNum) {
            result.add(entities.subList(i * batchLimit, entityNum.coerceAtMost(batchLimit * (i + 1))))
        }
        return Flowable.fromIterable(result)
    }

    /**
     * Subscribes the polling chain before forcing an upload. The force trigger goes through a
     * PublishSubject, so sending it before the subscription would lose it.
     */
    private fun startWork() {
        pollEvents()
        forceUpload()
        Timber.d("UploadEventDaemon started!!")
    }


    /**
     * Emits the given entities when the server accepts them and an empty list on any failure, so
     * errors never leave this Single. The side effects run on dbScheduler because observeOn comes
     * before them.
     */
    private fun uploadEventsInternal(entities: List<EventEntity>, realtime: Boolean = false): Single<List<EventEntity>> {
        return guruRepository.uploadEvents(generateApiParam(entities))
            .firstOrError()
            .map { true }
            .observeOn(dbScheduler)
            .doOnError { error ->
                if (realtime) {
                    // Realtime entities were never stored, so they are inserted to be retried
                    // later.
                    GuruAnalyticsDatabase.getInstance().eventDao().addEvents(entities)
                } else {
                    // These entities were loaded and marked, so their mark is reset and a later
                    // pass can load them again.
                    GuruAnalyticsDatabase.getInstance().eventDao().updateEventDefault(entities)
                }

                EventHandler.INSTANCE.notifyEventHandler(UPLOAD_FAIL, error.message)
            }
            .doOnSuccess {
                // Adds the batch size to the stored total, so 100 uploaded plus a batch of 25
                // stores 125.
                var count = (preferencesManager.eventCountUploaded ?: 0) + entities.size
                preferencesManager.eventCountUploaded = count
                GuruAnalyticsAudit.uploaded = count
                /** for audit */
                GuruAnalyticsAudit.sessionUploaded = GuruAnalyticsAudit.sessionUploaded + entities.size

                var params = mutableMapOf<String, Any?>(
                    "count" to entities.size,
                    "eventNames" to entities.joinToString(",") { it.eventName },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )

                EventHandler.INSTANCE.notifyEventHandler(UPLOAD_SUCCESS, params)

            }
            .onErrorReturn { false }
            .map {
                if (!it) {
                    emptyList()
                } else {
                    entities
                }
            }
    }


    /**
     * The item itself is not stored here; only a signal and the total count are updated. Priority
     * 0 also forces a pass without waiting for the buffer.
     */
    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        pendingEventSubject.onNext(1)
        increaseEventCount()
        if ( options.priority == 0) {
            forceUpload()
        }
    }

    /**
     * Properties are not handled by this engine, so the call does nothing.
     */
    override fun deliverProperty(name: String, value: String) {

    }

    override fun removeProperties(keys: Set<String>) {

    }


    /**
     * Any missing stored counter is reported as 0.
     */
    fun getEventsStatics(): EventStatistic {
        return EventStatistic(
            preferencesManager.eventCountAll ?: 0,
            preferencesManager.eventCountDeleted ?: 0,
            preferencesManager.eventCountUploaded ?: 0
        )
    }

    /**
     * Takes effect from the next trigger. A pass that is already running goes on to its end.
     */
    fun setEnableUpload(enable: Boolean) {
        enableUpload = enable

        var params = mapOf<String, Any>(
            "enable" to enable
        )

        EventHandler.INSTANCE.notifyEventHandler(ENABLE_UPLOAD, params)
    }

    /**
     * Only the first call does any work. It purges expired events, binds the connection and
     * lifecycle monitors, then schedules the dispatcher and polling after the delay. A null delay
     * is treated as 0 seconds.
     */
    fun start(startUploadDelay: Long?) {
        if (started.compareAndSet(false, true)) {
            prepare()
            ConnectionStateMonitor.bindConnectionStateChanged(context.applicationContext)
            lifecycleMonitor.initialize()
            scheduler.scheduleDirect({


                EventDispatcher.start()

                //will log if need
                logFirstOpen()

                startWork()

                var params = mapOf<String, Any?>(
                    "startUploadDelayInSecond" to startUploadDelay
                )

                EventHandler.INSTANCE.notifyEventHandler(STATE_START_WORK, params)

            }, startUploadDelay ?:0, TimeUnit.SECONDS)

            // Set as soon as the work is scheduled, before the delayed start has run.
            GuruAnalyticsAudit.engineInitialized = true
        }


    }


    /**
     * internal
     */

    internal fun uploadEvents(limit: Int = 500): Flowable<List<EventEntity>> {
        // Loads and marks up to limit events on dbScheduler, then splits them into batches on
        // scheduler. Each batch is uploaded through flatMapSingle, so batches may be posted
        // concurrently, and only accepted batches reach deletion. For example, 60 loaded events
        // become three uploads of 25, 25 and 10.
        val dao = GuruAnalyticsDatabase.getInstance().eventDao()
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $limit")
        return Flowable.just(limit)
            .map {
                dao.loadAndMarkUploadEvents(it)
            }
            .onErrorReturn { error ->
                EventHandler.INSTANCE.notifyEventHandler(ERROR_LOAD_MARK, error.message)
                // After a failed load, one retry with the smaller batchLimit is tried. If this
                // retry also throws, the pass ends with an error, which pollEvents turns into an
                // empty result.
                dao.loadAndMarkUploadEvents(batchLimit)
            }
            .filter { it.isNotEmpty() }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap { entities ->
                splitEntities(entities)
            }
            .flatMapSingle {
                uploadEventsInternal(it)
            }
            .filter {
                it.isNotEmpty()
            }.doOnNext {
                // Only entities the server accepted get here. Failed ones were already re-inserted
                // or reset in uploadEventsInternal.
                dao.deleteEvents(it)

                if(GuruAnalytics.INSTANCE.isDebug()) {
                    it.forEach { entity ->
                        logEvent(entity)
                    }
                }
            }
    }

    internal fun validateEvents(): Single<Pair<Int, Int>> {
        return Single
            .create<Pair<Int, Int>> { emitter ->

                val now = eventAt()
                // The cutoff is now minus the expiry days in milliseconds, so with the default 7
                // days every event older than 7 × DAYS_IN_MILLIS before now is expired.
                val expiredDt = now - (eventExpiredInDays.toLong() * DateTimeUtils.DAYS_IN_MILLIS)

                Timber.d("validateEvents $now $expiredDt $eventExpiredInDays")

                val deleteResult = GuruAnalyticsDatabase.getInstance().eventDao()
                    .deleteExpiredEvents(expiredDt)

                // update count to prefs
                if (deleteResult.first > 0) {
                    // Adds the number just deleted to the stored deleted total, for example 10 + 4
                    // = 14, and mirrors it into the audit totals.
                    val count = (preferencesManager.eventCountDeleted ?: 0) + deleteResult.first
                    preferencesManager.eventCountDeleted = count
                    GuruAnalyticsAudit.deleted = count
                    /// for audit
                    GuruAnalyticsAudit.sessionDeleted = GuruAnalyticsAudit.sessionDeleted + deleteResult.first

                    var params = mutableMapOf<String, Any?>(
                        "expiredCount" to deleteResult.first,
                        "allDeleteCount" to preferencesManager.eventCountDeleted
                    )

                    EventHandler.INSTANCE.notifyEventHandler(DELETE_EXPIRED, params)
                }


                // Emits the pair returned by the DAO. prepare logs its first value as deleted and
                // its second as reset.
                emitter.onSuccess(deleteResult)
            }
            .subscribeOn(dbScheduler)
            .onErrorReturn {
                // Reports the failure and returns (-1, -1) instead of an error, so callers can
                // tell a failed purge from one that deleted nothing.
                EventHandler.INSTANCE.notifyEventHandler(
                    ERROR_DELETE_EXPIRED, it.message
                )

                -1 to -1
            }
    }

}
