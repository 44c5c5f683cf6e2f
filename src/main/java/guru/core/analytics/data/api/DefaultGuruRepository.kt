/*
 * Uploads event JSON by gzip-compressing it and posting it through the current AnalyticsApi; a
 * compression failure becomes an error Observable rather than a thrown exception.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils
import io.reactivex.Observable
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class DefaultGuruRepository(
    override var analyticsApi: AnalyticsApi
) : GuruRepository {

    @Throws(IOException::class)
    override fun uploadEvents(json: String): Observable<Unit> {
        val eventData = GZipUtils.compress(json)
            ?: return Observable.error(IllegalArgumentException("param json is null or gzip fail"))
        val requestBody = eventData.toRequestBody(
            "application/json".toMediaTypeOrNull()
        )
        // analyticsApi is read on each call, so a replaced instance serves the next upload.
        return analyticsApi.uploadEvent(requestBody)
    }
}
