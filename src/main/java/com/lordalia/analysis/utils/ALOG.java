package com.lordalia.analysis.utils;

import android.util.Log;

/**
 * Log of the analysis module; DEBUG turns its messages on.
 */
public class ALOG {
    public static boolean DEBUG = true;

    public static void CC(String msg) {
        Log.d("ALOG", msg);
    }
}
