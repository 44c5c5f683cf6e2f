/*
 * Builds and caches, under one lock, the single GuruRepository used for event uploads and a client
 * for the Google DNS service. Upload requests pass through interceptors that rewrite cache
 * headers, add gzip and caller-supplied headers, log, and reach the Cronet interceptor last. Each
 * upload response also feeds a server time estimate to DateTimeUtils. Header params are read on
 * every request, while the upload IP list is captured only when a client is built.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import guru.core.analytics.data.api.cronet.CastboxCronetInterceptor
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceLocator {

    /**
     * Created on the first provideGuruRepository call and kept; volatile so unlocked reads in
     * updateAnalyticsBaseUrl see it.
     */
    @Volatile
    private var guruRepository: GuruRepository? = null

    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null

    private var debug: Boolean = false

    /**
     * Concurrent map because the header interceptor iterates it on OkHttp threads while callers
     * may add entries.
     */
    private val headerParams: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Passed to CustomDns only when an upload client is created, so a change affects later clients
     * only.
     */
    private var uploadIpAddress: List<String>? = null

    /**
     * Null or blank values are ignored, so they never clear an entry; a non-blank value overwrites
     * the key's previous value.
     */
    fun addHeaderParam(key: String, value: String?) {
        if (value.isNullOrBlank()) {
            return
        }
        headerParams[key] = value
    }

    fun provideGoogleDnsApi(context: Context): GoogleDnsApi {
        synchronized(this) {
            return googleDnsApi ?: createGoogleDnsApi(context).also {
                googleDnsApi = it
            }
        }
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setUploadIpAddress(ipList: List<String>?) {
        this.uploadIpAddress = ipList
    }

    /**
     * baseUri matters only on the first call; once the repository exists, later calls return it
     * and ignore their argument.
     */
    fun provideGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        synchronized(this) {
            return guruRepository ?: createGuruRepository(context, baseUri).also {
                guruRepository = it
            }
        }
    }

    private fun provideAnalyticsApi(context: Context, baseUri: Uri? = null): AnalyticsApi {
        // URL precedence: explicit baseUri, then the stored uploadEventBaseUrl, then the built-in
        // default when the stored value is null or empty.
        var url = baseUri?.toString()
        if (url == null) {
            val localUrl = PreferencesManager.getInstance(context).uploadEventBaseUrl
            url = if (localUrl.isNullOrEmpty()) {
                "https://collect.example/"
            } else {
                localUrl
            }
        }
        // The lock is reentrant, which matters because this runs inside provideGuruRepository's
        // synchronized block; an existing repository's api is reused instead of building another
        // client.
        synchronized(this) {
            return guruRepository?.analyticsApi ?: createAnalyticsApi(context, url)
        }
    }

    private fun createGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        return DefaultGuruRepository(provideAnalyticsApi(context, baseUri))
    }

    /**
     * Does nothing before the repository exists; otherwise a new client and api replace the old
     * one, and uploads started afterwards use the new URL.
     */
    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        if (baseUrl.isBlank()) {
            return
        }
        guruRepository?.analyticsApi = createAnalyticsApi(context, baseUrl)
    }

    private fun createAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {

        // createAsync makes calls go through OkHttp's asynchronous enqueue, so subscribing does
        // not block the subscribing thread.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
        return AnalyticsApi.Creator.newInstance(retrofit)
    }

    private fun createLoggingInterceptor(): Interceptor {
        return LoggingInterceptor
            .Builder()
            .setLevel(Level.BASIC)
            .log(Platform.INFO)
            .request("AnalyticsRequest")
            .response("AnalyticsResponse")
            .build()
    }

    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    private fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://dns.google.com/")
            .client(createDnsOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .build()
        return GoogleDnsApi.Creator.newInstance(retrofit)
    }

    /**
     * Unlike the upload client, there is no header interceptor or custom DNS here, so these
     * requests carry none of the analytics headers.
     */
    private fun createDnsOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(createCacheControlInterceptor(context))
            .addInterceptor(createLoggingInterceptor())
            .addInterceptor(createCronetInterceptor())
            .build()
    }


    private fun createCacheControlInterceptor(context: Context): Interceptor {
        return Interceptor { chain ->
            try {
                val response = chain.proceed(chain.request())
                val cacheControl: String =
                    if (response.headers.names().contains("Cache-Control")) {
                        return@Interceptor response.newBuilder().build()
                    } else if (AndroidUtils.isInternetAvailable(context)) {
                        // 5 minutes
                        "public, max-age=" + 300
                    } else {
                        // 28 days
                        "public, only-if-cached, max-stale=" + 2419200
                    }
                return@Interceptor response.newBuilder()
                    .header("Cache-Control", cacheControl)
                    .build()
            } catch (e: Exception) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CACHE_CONTROL, e.message)
                throw e
            }
        }
    }

    private fun createCronetInterceptor(): Interceptor {
        return CastboxCronetInterceptor()
    }

    private fun createAnalyticsApiInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            val sendTime = SystemClock.elapsedRealtime()
            val builder = request.newBuilder()
            builder.addHeader("Content-Encoding", "gzip")
                .addHeader("x_event_type", "event")
            // Read on each request, so params added later apply to subsequent requests without
            // rebuilding the client.
            headerParams.forEach { (key, value) ->
                builder.addHeader(key, value)
            }
            val requestWithHeaders = builder.build()
            try {
                val response = chain.proceed(requestWithHeaders)
                val endTime = SystemClock.elapsedRealtime()
                // Half the round trip approximates the one-way delay, e.g. 400 ms from send to
                // response gives 200 ms.
                val time = (endTime - sendTime) / 2
                calibrationTime(time, response.headers)
                return@Interceptor response
            } catch (e: Exception) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, e.message)
                throw e
            }
        }
    }

    private fun createOkHttpClient(
        context: Context,
        readTimeOut: Long = 30,
        writeTimeOut: Long = 30
    ): OkHttpClient {
        // A dedicated dispatcher per client allows up to 128 concurrent requests, 10 per host.
        val dispatcher = Dispatcher()
        dispatcher.maxRequests = 128
        dispatcher.maxRequestsPerHost = 10
        // Interceptors run in the order added: cache control is outermost, the header interceptor
        // runs before logging so logs show the added headers, and the Cronet interceptor is
        // innermost.
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .dns(CustomDns(context, uploadIpAddress))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(readTimeOut, TimeUnit.SECONDS)
            .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
            .addInterceptor(createCacheControlInterceptor(context))
            .addInterceptor(createAnalyticsApiInterceptor())
            .addInterceptor(createLoggingInterceptor())
            .addInterceptor(createCronetInterceptor())
            .build()
    }

    /**
     * Smallest delay seen so far; starting at Long.MAX_VALUE lets the first response with a Date
     * header always calibrate.
     */
    private var minResponseTime = Long.MAX_VALUE

    /**
     * Only a response faster than every earlier one updates the clock, since a shorter delay gives
     * a closer estimate. Example: a Date of 1,000,000 ms plus a 200 ms delay sets server time to
     * 1,000,200 ms and minResponseTime to 200; a missing Date leaves both unchanged.
     */
    private fun calibrationTime(responseTime: Long, headers: Headers?) {
        if (headers == null) {
            return
        }
        if (responseTime < this.minResponseTime) {
            val responseDate = headers.getDate("Date") ?: return
            val serverTime = responseDate.time + responseTime
            DateTimeUtils.initServerTime(serverTime)
            this.minResponseTime = responseTime
        }
    }

}
