package guru.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the host app does before it calls the library, and ways to look at the outcome. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** WorkManager as the app's manifest would start it (BUILD-NOTES.md). */
    fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** A device on Wi-Fi. */
    fun connectWifi() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    fun preferences() = context.getSharedPreferences("guru_analytics", Context.MODE_PRIVATE)

    /** Runs the main looper while waiting, as the app's main thread would. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Room refuses the main thread. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** The stored rows: event name to the uploading mark and the event's JSON body. */
    fun storedEvents(): List<Triple<String, Int, JsonObject>> = offMain {
        GuruAnalyticsDatabase.getInstance()
            .query("SELECT event_name, uploading, body_request FROM event ORDER BY created_at", null)
            .use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                    Triple(it.getString(0), it.getInt(1), JsonParser.parseString(it.getString(2)).asJsonObject)
                }.toList()
            }
    }

    fun storedEvent(name: String): JsonObject? = storedEvents().lastOrNull { it.first == name }?.third

    /** A collector for MockWebServer: records each gunzipped body and answers with [status]. */
    class Collector : Dispatcher() {
        @Volatile var status = 200
        @Volatile var date: String? = null
        val bodies = CopyOnWriteArrayList<JsonObject>()
        val failed = CopyOnWriteArrayList<JsonObject>()

        override fun dispatch(request: RecordedRequest): MockResponse {
            val body = GZIPInputStream(request.body.inputStream()).reader().readText()
            val json = JsonParser.parseString(body).asJsonObject
            (if (status == 200) bodies else failed).add(json)
            return MockResponse().setResponseCode(status).also { response -> date?.let { response.setHeader("Date", it) } }
        }

        fun uploadedNames(): List<String> =
            bodies.flatMap { body -> body.getAsJsonArray("events").map { it.asJsonObject["event_name"].asString } }
    }

    /** A [Collector] on MockWebServer for one test, on a device with Wi-Fi and WorkManager started. */
    class CollectorRule : ExternalResource() {
        val collector = Collector()
        val server = MockWebServer()
        val url: String get() = server.url("/").toString()

        override fun before() {
            server.dispatcher = collector
            server.start()
            startWorkManager()
            connectWifi()
        }

        override fun after() = server.shutdown()
    }
}
