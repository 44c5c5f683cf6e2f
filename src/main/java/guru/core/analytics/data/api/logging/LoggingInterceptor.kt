/*
 * Logs one line as each OkHttp request leaves and one as its response or failure comes back,
 * through Timber with the builder's tags and priority.
 */
package guru.core.analytics.data.api.logging

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.platform.Platform
import timber.log.Timber

/**
 * Logs each request and response through Timber, under the given tags and priority.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request without a body logs 0, and a body of unknown length reports -1.
        val bodySize = request.body?.contentLength() ?: 0
        Timber.tag(builder.requestTag).log(builder.priority, "--> ${request.method} ${request.url} ($bodySize-byte body)")
        // Timed with nanoTime, which is monotonic, so wall-clock changes do not skew the logged
        // duration.
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Timber.tag(builder.responseTag).log(builder.priority, "<-- HTTP FAILED ${request.url}: $e")
            // Rethrown after logging so that the caller still sees the failure.
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Timber.tag(builder.responseTag).log(builder.priority, "<-- ${response.code} ${request.url} (${tookMs}ms)")
        return response
    }

    class Builder {
        internal var level = Level.BASIC
        internal var priority = Platform.INFO
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun setLevel(level: Level) = apply { this.level = level }

        /** The log priority, e.g. okhttp's Platform.INFO. */
        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { this.requestTag = tag }

        fun response(tag: String) = apply { this.responseTag = tag }

        /**
         * The built interceptor keeps this builder itself, so setters called afterwards change
         * what it logs.
         */
        fun build(): Interceptor = LoggingInterceptor(this)
    }
}
