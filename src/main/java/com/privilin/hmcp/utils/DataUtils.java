/*
 * A single shared wrapper over one private preferences file that stores strings. It is built from
 * the application context, so no Activity is kept alive. Writes use apply, so reads see them at
 * once while the disk write happens later.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences.
 */
public class DataUtils {
    private static DataUtils sInstance;
    private final SharedPreferences preferences;

    private DataUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("privilin_hmcp", Context.MODE_PRIVATE);
    }

    public static synchronized DataUtils getSharedInstance(Context context) {
        // Later calls return the first instance and ignore their context argument.
        if (sInstance == null) {
            sInstance = new DataUtils(context);
        }
        return sInstance;
    }

    public String getPreferences(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
