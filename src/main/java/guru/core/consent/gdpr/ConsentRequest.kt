/*
 * Collects consent settings through Builder and turns them into the UMP ConsentRequestParameters
 * that ConsentManager.gather sends, together with the activity and two optional callbacks. The
 * under-age tag is always set, while debug settings are attached only when a debug geography or
 * test device IDs were supplied. Every Builder setter returns the builder itself, so calls chain
 * before build.
 */
package guru.core.consent.gdpr

import android.app.Activity

import androidx.annotation.Keep

import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError

/**
 * Wrapper for request parameters
 */
@Keep
class ConsentRequest(
  val activity: Activity,
  val params: ConsentRequestParameters,
  val listener: Listener?,
  val consentGatheringCompleteListener: OnConsentGatheringCompleteListener?,
) {
  /**
   * Callbacks used by client and dispatched to the listener which must be provided by the client.
   *
   * Introduced exporting
   * [Callback](https://developers.google.com/android/reference/com/google/android/ump/ConsentForm.OnConsentFormDismissedListener)
   * from SDK
   *
   */
  interface Listener {
    fun onConsentImpression()

    fun onConsentLoadFailure()

    fun onConsentResult(status: Int)
  }

  /**
   * https://developers.google.com/admob/android/privacy/gdpr
   */
  interface OnConsentGatheringCompleteListener {
    /**
     * @param error FormError is nullable parameter returned from UMP SDK
     */
    fun consentGatheringComplete(error: FormError?)
  }

  /**
   * Builder for ConsentRequest
   */
  @Keep
  data class Builder(
    val activity: Activity,
  ) {
    /**
     * Kept in a set, so repeated IDs collapse and addDeviceIds adds to earlier calls rather than
     * replacing them. These fields sit outside the data class constructor, so they take no part in
     * Builder's equals or hashCode.
     */
    private var testDeviceIds: HashSet<String> = hashSetOf()
    var debugGeography: Int? = null
    private var tagForUnderAgeOfConsent: Boolean = false
    private var consentListener: ConsentRequest.Listener? = null
    private var consentGatheringCompleteListener: ConsentRequest.OnConsentGatheringCompleteListener? =
      null

    fun addDeviceIds(ids: Set<String>) = apply { testDeviceIds.addAll(ids) }

    fun debugGeography(geography: Int?) = apply { this.debugGeography = geography }

    fun tagForUnderAgeOfConsent(enabled: Boolean) =
      apply { this.tagForUnderAgeOfConsent = enabled }

    fun withListener(listener: ConsentRequest.Listener) =
      apply { consentListener = listener }

    fun withConsentGatheringCompleteListener(listener: ConsentRequest.OnConsentGatheringCompleteListener) =
      apply { consentGatheringCompleteListener = listener }

    /**
     * Each call makes fresh parameters from the builder's current fields, so setter calls made
     * afterwards do not change a request already built.
     */
    fun build(): ConsentRequest {
      val builder =
        ConsentRequestParameters
          .Builder()
          .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
      // With neither a geography nor test IDs, as in a plain Builder(activity).build(), the
      // parameters carry only the under-age tag; a single test ID is enough to attach debug
      // settings without any geography.
      if (debugGeography != null || testDeviceIds.isNotEmpty()) {
        val debugSettingsBuilder = ConsentDebugSettings.Builder(activity)
        debugGeography?.let {
          debugSettingsBuilder.setDebugGeography(it)
        }
        testDeviceIds.forEach {
          debugSettingsBuilder.addTestDeviceHashedId(it)
        }
        builder
          .setConsentDebugSettings(debugSettingsBuilder.build())
      }

      val params = builder.build()

      return ConsentRequest(
        activity,
        params,
        consentListener,
        consentGatheringCompleteListener,
      )
    }
  }
}
