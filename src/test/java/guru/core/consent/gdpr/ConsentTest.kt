/*
 * Exercises ConsentRequest.Builder and ConsentManager on a Robolectric activity. Each request
 * records its completion error in outcomes, so the result of gather can be checked right after the
 * call. With a null geography, no debug settings are built and privacy options are not required.
 * With geography 1, they are required after gather. The last test maps status codes to names
 * through ConsentStatus.toName.
 */
package guru.core.consent.gdpr

import android.app.Activity
import com.google.android.ump.FormError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A null entry means that gathering finished without an error.
     */
    private val outcomes = mutableListOf<FormError?>()

    private fun request(geography: Int?) = ConsentRequest.Builder(activity)
        .debugGeography(geography)
        .withConsentGatheringCompleteListener(object : ConsentRequest.OnConsentGatheringCompleteListener {
            override fun consentGatheringComplete(error: FormError?) {
                outcomes.add(error)
            }
        })
        .build()

    @Test
    fun builderCarriesDebugGeographyAndTestDevices() {
        val request = ConsentRequest.Builder(activity).debugGeography(2)
            .addDeviceIds(setOf("hash-a", "hash-b")).addDeviceIds(setOf("hash-a")).tagForUnderAgeOfConsent(true)
            .build()
        assertSame(activity, request.activity)
        assertTrue(request.params.isTagForUnderAgeOfConsent)
        val settings = request.params.consentDebugSettings!!
        assertEquals(2, settings.debugGeography)
        assertEquals(listOf("hash-a", "hash-b"), settings.testDeviceHashedIds.sorted())
        // Without debugGeography or device ids, no debug settings are built.
        assertNull(ConsentRequest.Builder(activity).build().params.consentDebugSettings)
    }

    @Test
    fun gatherCompletesAndThenAdsMayBeRequested() {
        val manager = ConsentManager(activity)
        assertFalse(manager.canRequestAds)
        manager.gather(request(1))
        // Exactly one outcome, with no error, is expected as soon as gather returns.
        assertEquals(listOf<FormError?>(null), outcomes)
        assertTrue(manager.canRequestAds)
    }

    @Test
    fun privacyOptionsFollowWhereConsentWasRequired() {
        val manager = ConsentManager(activity)
        manager.gather(request(null))
        assertTrue(manager.canRequestAds)
        assertFalse(manager.isPrivacyOptionsRequired())

        // The same manager gathers again with geography 1, which makes privacy options required.
        manager.gather(request(1))
        assertTrue(manager.isPrivacyOptionsRequired())
        var dismissed = false
        // The form counts as dismissed when its callback gets no error.
        manager.showPrivacyOptionsForm(activity) { error -> dismissed = error == null }
        assertTrue(dismissed)
    }

    @Test
    fun statusNames() {
        // A value that is not one of the constants (7 here) gets the same name as NOT_AVAILABLE.
        assertEquals(
            listOf("UNKNOWN", "NOT_REQUIRED", "REQUIRED", "OBTAINED", "NOT_AVAILABLE", "NOT_AVAILABLE"),
            listOf(ConsentStatus.UNKNOWN, ConsentStatus.NOT_REQUIRED, ConsentStatus.REQUIRED, ConsentStatus.OBTAINED,
                ConsentStatus.NOT_AVAILABLE, 7).map { ConsentStatus.toName(it) }
        )
    }
}
