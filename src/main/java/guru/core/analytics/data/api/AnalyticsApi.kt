/*
 * Declares the Retrofit endpoint that POSTs a prepared request body to the relative path event,
 * and a helper that builds it from a Retrofit instance.
 */
package guru.core.analytics.data.api

import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsApi {
    @POST("event")
    fun uploadEvent(@Body requestBody: RequestBody): Observable<Unit>

    object Creator {
        fun newInstance(retrofit: Retrofit): AnalyticsApi =
            retrofit.create(AnalyticsApi::class.java)
    }
}
