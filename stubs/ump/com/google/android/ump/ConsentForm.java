// Stand-in for the consent SDK's form type (com.google.android.ump), which the registry does not
// serve: only its dismissal callback is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
