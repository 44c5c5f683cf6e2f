/*
 * Retrofit API that queries the resolve endpoint, passing the hostname as name. It decodes the
 * JSON reply into an IpResponse.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleDnsApi {

    @GET("resolve")
    suspend fun ip(@Query("name") hostname: String): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi {
            return retrofit.create(GoogleDnsApi::class.java)
        }
    }
}
