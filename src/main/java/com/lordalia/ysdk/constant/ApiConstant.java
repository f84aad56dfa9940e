package com.lordalia.ysdk.constant;

import android.app.Activity;
import android.content.Context;

/**
 * Values the container app hands the stream screen.
 */
public class ApiConstant {
    /** The game's app id from the start intent ("appId"), 0 when it gives none. */
    public static int getAppid(Context context) {
        return context instanceof Activity ? ((Activity) context).getIntent().getIntExtra("appId", 0) : 0;
    }
}
