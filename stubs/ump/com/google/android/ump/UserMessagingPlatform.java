// Stand-in for the consent SDK's entry point (com.google.android.ump), which the registry does not
// serve: no form is drawn; showing a form records consent in the app's SharedPreferences.
package com.google.android.ump;

import android.app.Activity;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Activity activity) {
        return new ConsentInformation(activity);
    }

    /** Shows the consent form when consent is required, then reports its dismissal. */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = new ConsentInformation(activity);
        if (information.getStatus() == ConsentInformation.REQUIRED) {
            information.setStatus(ConsentInformation.OBTAINED);
        }
        listener.onConsentFormDismissed(null);
    }

    /** Shows the privacy options form where the user was asked for consent. */
    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = new ConsentInformation(activity);
        if (information.getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
            return;
        }
        listener.onConsentFormDismissed(null);
    }
}
