package com.lordalia.ysdk.utils;

import android.util.Log;

/**
 * Log helper of the app SDK.
 */
public class LOG {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
