/*
 * Starts WorkManager and Wi-Fi. Then it calls initialize with a listener that prints each handler
 * code, sets uid, device id, screen and a user property, and logs three events. The last event has
 * priority 0, which starts the upload. It then waits until the database is empty and the uploads
 * are counted, and prints the statistics and the audit snapshot. Finally it runs the consent flow
 * on a Robolectric activity and prints whether ads may be requested.
 */
package guru.core.analytics.example

import android.app.Activity
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.TestSupport
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.consent.gdpr.ConsentManager
import guru.core.consent.gdpr.ConsentRequest
import com.google.android.ump.FormError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example (README): what a host app does with the library, run under Robolectric against the
 * collector at -Dexample.url. Not a test, and not in the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    @Test
    fun run() {
        // Falls back to a local collector when no example.url property is given.
        val url = System.getProperty("example.url") ?: "http://127.0.0.1:8080/"
        // The start-up part of the host app: WorkManager as its manifest would start it, on Wi-Fi.
        TestSupport.startWorkManager()
        TestSupport.connectWifi()
        val context = TestSupport.context

        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(context, batchLimit = 10, defaultBaseUrl = url, checkProcess = true,
            listener = { code, info -> println("handler: $code ${info ?: ""}") })
        analytics.setUid("user-42")
        analytics.setDeviceId("device-7")
        analytics.setScreen("home")
        analytics.setUserProperty("plan", "gold")
        analytics.logEvent("level_start", itemCategory = "game", parameters = mapOf("level" to 3))
        analytics.logEvent("purchase", itemName = "coins", value = 1.99, parameters = mapOf("currency" to "USD"))
        // AnalyticsOptions(0) sends this event at once, without waiting for a batch.
        analytics.logEvent("level_end", parameters = mapOf("level" to 3, "won" to true), options = AnalyticsOptions(0))

        // The condition needs more uploads than the three logged here, so events that the library
        // records by itself also count. The wait is 30 seconds, longer than the default 15.
        TestSupport.waitFor("the upload", 30_000) { TestSupport.storedEvents().isEmpty() && analytics.getEventsStatics().uploaded >= 5 }
        println("statistics: ${analytics.getEventsStatics()}")
        println("audit: ${analytics.snapshotAnalyticsAudit()}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val request = ConsentRequest.Builder(activity)
            .debugGeography(1)
            .withConsentGatheringCompleteListener(object : ConsentRequest.OnConsentGatheringCompleteListener {
                override fun consentGatheringComplete(error: FormError?) {
                    println("consent gathered, error: ${error?.message}")
                }
            })
            .build()
        val consent = ConsentManager(activity)
        consent.gather(request)
        // Printed right after gather, because ConsentTest shows that gather has completed once the
        // call returns.
        println("canRequestAds: ${consent.canRequestAds}, privacy options required: ${consent.isPrivacyOptionsRequired()}")
    }
}
