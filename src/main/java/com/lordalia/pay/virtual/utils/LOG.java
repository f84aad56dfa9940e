package com.lordalia.pay.virtual.utils;

import android.util.Log;

/**
 * Log helper of the app: CC writes under the app's own tag, i under the caller's.
 */
public class LOG {
    private static final String TAG = "YTS";

    public static void CC(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
