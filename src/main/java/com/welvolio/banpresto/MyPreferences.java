/*
 * Stores the privacy-consent flag in the private "MyPreferences" file. The flag reads false until
 * it is set. Each getInstance returns a new wrapper, but all of them read and write the same file.
 */
package com.welvolio.banpresto;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings: privacy consent, kept across launches. */
public class MyPreferences {
    private static final String AGREE_PRIVACY_AGREEMENT = "agreePrivacyAgreement";
    private final SharedPreferences preferences;

    private MyPreferences(Context context) {
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static MyPreferences getInstance(Context context) {
        return new MyPreferences(context);
    }

    public void setAgreePrivacyAgreement(boolean state) {
        // apply saves in the background, but later reads see the new value at once.
        preferences.edit().putBoolean(AGREE_PRIVACY_AGREEMENT, state).apply();
    }

    public boolean hasAgreePrivacyAgreement() {
        return preferences.getBoolean(AGREE_PRIVACY_AGREEMENT, false);
    }
}
