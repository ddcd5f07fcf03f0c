/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: only
 * what MainActivity calls. Consent is settled locally: the update succeeds and allows ads, no
 * consent form is needed, and privacy options are offered.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    /** No consent form is ever required, so this reports at once with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** A plain dialog that reports its dismissal with no error. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy choices")
                .setMessage("Ads here are placeholders: no data is collected or shared.")
                .setPositiveButton("OK", null)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }
}
