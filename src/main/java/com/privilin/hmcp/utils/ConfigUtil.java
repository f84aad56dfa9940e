package com.privilin.hmcp.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.privilin.hmcp.Constants;

/**
 * Device facts the session needs: screen size, network type, whether a bit rate allows play.
 */
public class ConfigUtil {
    /** Type of the active network (ConnectivityManager.TYPE_*), -1 with none. */
    public static int netType = -1;

    public static void getScreenSize(Context context, Point point) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(point);
    }

    public static boolean isAllowedPlay(int bitRate) {
        return bitRate >= Constants.MINIMUM_PLAY_BITRATE;
    }

    public static void updateNetInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        netType = info != null && info.isAvailable() ? info.getType() : -1;
        CountlyUtil.mNetworkType = String.valueOf(netType);
    }
}
