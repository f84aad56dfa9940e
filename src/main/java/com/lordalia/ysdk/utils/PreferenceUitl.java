/*
 * Wraps the "ysdk" SharedPreferences file in a process-wide singleton, built from the application
 * context on the first call.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app SDK's saved settings (SharedPreferences "ysdk").
 */
public class PreferenceUitl {
    private static PreferenceUitl instance;
    private final SharedPreferences preferences;

    private PreferenceUitl(Context context) {
        preferences = context.getSharedPreferences("ysdk", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUitl getInstance(Context context) {
        if (instance == null) instance = new PreferenceUitl(context.getApplicationContext());
        return instance;
    }

    public String getString(String key, String defValue) {
        // defValue is returned when the key was never written.
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply saves to disk in the background, yet a getString that follows on this instance
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
