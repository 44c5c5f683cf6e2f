/*
 * Contract for uploading event JSON through a replaceable AnalyticsApi.
 */
package guru.core.analytics.data.api

import io.reactivex.Observable
import java.io.IOException

interface GuruRepository {
    var analyticsApi: AnalyticsApi

    @Throws(IOException::class)
    fun uploadEvents(json: String): Observable<Unit>

}
