package com.lordalia.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about this app's package.
 */
public class PackageMangerUtil {
    /** When the app was first installed, in ms since the epoch; 0 if the package is unknown. */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
