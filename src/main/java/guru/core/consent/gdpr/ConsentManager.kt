package guru.core.consent.gdpr

import android.app.Activity

import androidx.annotation.Keep

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * https://developers.google.com/admob/android/privacy Implemented by UMP SDK
 *
 * Client code will decide whether to show, skip or retry depending on: - whether ad's need to be
 * consented e.g. EEA countries etc. - whether ad's can be displayed
 */
@Keep
class ConsentManager(
  private val activity: Activity,
) {
  /**
   * Fetched once per instance and bound to the constructor's activity.
   */
  private val consentInformation: ConsentInformation =
    UserMessagingPlatform.getConsentInformation(
      activity,
    )

  /**
   * Both the success and failure paths end in consentGatheringComplete. Error is null when
   * gathering finished without a form error. With no listener set, the outcome is not reported.
   */
  fun gather(request: ConsentRequest) {
    consentInformation.requestConsentInfoUpdate(
      activity,
      request.params,
      {
        // The consent information state was updated.
        // You are now ready to check if a form is
        // available.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
          // Consent has been gathered. Update state in listener, let client choose whether to retry
          // or
          // continue operation.

          request.consentGatheringCompleteListener?.consentGatheringComplete(
            error = formError,
          )
        }
      },

      {
        // Handle the error.
        request.consentGatheringCompleteListener?.consentGatheringComplete(
          error = it,
        )
      },
    )
  }

  /**
   * Read live on each access, so it can be checked before or after gather.
   */
  val canRequestAds: Boolean
    get() = consentInformation.canRequestAds()

  fun isPrivacyOptionsRequired(): Boolean =
    consentInformation.privacyOptionsRequirementStatus ==
      ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

  fun showPrivacyOptionsForm(
    activity: Activity,
    onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener,
  ) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
  }
}
