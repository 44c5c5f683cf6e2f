/*
 * Flags report start-up progress, and counters report events logged, uploaded and deleted, both
 * overall and for this session. Tests read them by these exact keys from the JSON that
 * snapshotAnalyticsAudit returns.
 */
package guru.core.analytics.data.model

/**
 * Counters and flags of the running client, read by snapshotAnalyticsAudit().
 */
object GuruAnalyticsAudit {
    @Volatile var total = 0
    @Volatile var sessionTotal = 0
    @Volatile var uploaded = 0
    @Volatile var sessionUploaded = 0
    @Volatile var deleted = 0
    @Volatile var sessionDeleted = 0
    @Volatile var connectionState = false
    @Volatile var eventDispatcherStarted = false
    @Volatile var initialized = false
    @Volatile var engineInitialized = false
    @Volatile var uploadReady = false
    @Volatile var fgHelperInitialized = false
    @Volatile var useCronet = false

    /**
     * linkedMapOf keeps this order, flags first and counts after. Fields are read one by one, so a
     * snapshot taken while counters change can mix values from different moments.
     */
    fun snapshot(): Map<String, Any> = linkedMapOf(
        "initialized" to initialized,
        "engineInitialized" to engineInitialized,
        "eventDispatcherStarted" to eventDispatcherStarted,
        "uploadReady" to uploadReady,
        "fgHelperInitialized" to fgHelperInitialized,
        "connectionState" to connectionState,
        "useCronet" to useCronet,
        "total" to total,
        "sessionTotal" to sessionTotal,
        "uploaded" to uploaded,
        "sessionUploaded" to sessionUploaded,
        "deleted" to deleted,
        "sessionDeleted" to sessionDeleted
    )
}
