/*
 * Keeps the user's privacy acceptance as one boolean in private shared preferences, read with a
 * default of false so an unset key counts as not accepted. Both methods accept a null context:
 * reading returns false and writing does nothing. Writes are applied asynchronously through
 * apply().
 */
package com.pribenix.bluestarguardian2;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyConsent {
    private static final String PREFS_NAME = "privacy_consent";
    private static final String KEY_ACCEPTED = "privacy_accepted_v3";

    private PrivacyConsent() {
    }

    public static boolean hasAccepted(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_ACCEPTED, false);
    }

    public static void setAccepted(Context context, boolean accepted) {
        if (context == null) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_ACCEPTED, accepted).apply();
    }
}
