/*
 * Thin static wrappers over Android's log. String.valueOf turns a null message into the text
 * "null" before it is logged.
 */
package com.privilin.hmcp.utils;

import android.util.Log;

/**
 * The SDK's log, written to Android's log.
 */
public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
