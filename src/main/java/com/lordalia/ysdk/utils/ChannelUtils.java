package com.lordalia.ysdk.utils;

import android.app.Activity;
import android.content.Context;

/**
 * The distribution channel the container app starts the stream screen for.
 */
public class ChannelUtils {
    /** The start intent's "appChannel", or "default" when it gives none. */
    public static String getXiaoYSDKChannel(Context context) {
        String channel = context instanceof Activity ? ((Activity) context).getIntent().getStringExtra("appChannel") : null;
        return channel == null || channel.isEmpty() ? "default" : channel;
    }
}
