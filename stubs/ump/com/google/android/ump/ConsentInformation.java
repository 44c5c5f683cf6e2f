// Stand-in for the consent SDK's consent state (com.google.android.ump), which the registry does
// not serve. The state is kept per app in SharedPreferences and follows from the request: with
// debug geography EEA consent is required until the form has been shown, elsewhere it is not.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class here, whereas the SDK declares ConsentInformation as an interface with its status
 * constants public in ConsentStatus.
 */
public final class ConsentInformation {
    static final int UNKNOWN = 0;
    static final int NOT_REQUIRED = 1;
    static final int REQUIRED = 2;
    static final int OBTAINED = 3;

    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_PRIVACY_OPTIONS = "privacy_options_required";

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences preferences;

    ConsentInformation(Activity activity) {
        preferences = activity.getApplicationContext()
                .getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    /**
     * The SDK checks with a server and replies asynchronously; this stub decides from the debug
     * geography alone, calls onSuccess before returning and never calls onFailure.
     */
    public void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        ConsentDebugSettings debugSettings = parameters.getConsentDebugSettings();
        boolean eea = debugSettings != null
                && debugSettings.getDebugGeography() == ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA;
        if (!eea) {
            preferences.edit().putInt(KEY_STATUS, NOT_REQUIRED).commit();
        } else {
            if (getStatus() != OBTAINED) {
                setStatus(REQUIRED);
            }
            preferences.edit().putBoolean(KEY_PRIVACY_OPTIONS, true).commit();
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        int status = getStatus();
        return status == NOT_REQUIRED || status == OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (getStatus() == UNKNOWN) {
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        }
        return preferences.getBoolean(KEY_PRIVACY_OPTIONS, false)
                ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    int getStatus() {
        return preferences.getInt(KEY_STATUS, UNKNOWN);
    }

    void setStatus(int status) {
        preferences.edit().putInt(KEY_STATUS, status).commit();
    }
}
