/*
 * Keeps the client's persisted settings and counters in the PreferenceHolder named guru_analytics,
 * with one instance per process.
 */
package guru.core.analytics.data.local

import android.content.Context

internal class PreferencesManager private constructor(context: Context) :
    PreferenceHolder(context, "guru_analytics") {

    companion object {
        @Volatile
        private var instance: PreferencesManager? = null

        /**
         * The first caller's context wins, and only its application context is kept.
         */
        fun getInstance(context: Context): PreferencesManager =
            instance ?: synchronized(this) {
                instance ?: PreferencesManager(context.applicationContext).also { instance = it }
            }
    }

    var uploadEventBaseUrl: String? by bind("upload_event_base_url", null as String?)

    var hostAddressJson: String? by bind("host_address_json", null as String?)

    /**
     * Tests seed these key strings to stand in for an earlier run, so renaming a key drops the
     * values stored before.
     */
    var totalDurationFgEvent: Long? by bind("total_duration_fg_event", 0L)

    var eventCountAll: Int? by bind("event_count_all", 0)

    var eventCountUploaded: Int? by bind("event_count_uploaded", 0)

    var eventCountDeleted: Int? by bind("event_count_deleted", 0)

    var isFirstOpen: Boolean? by bind("first_open", true)
}
