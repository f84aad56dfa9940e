/*
 * Scales a design size by the ratio of the screen's shorter side to 1080 pixels, with that side
 * read once on first use.
 */
package com.lordalia.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes designed for a 1080 pixel short screen side to this screen.
 */
public class DisplayHelper {
    private static final float DESIGN_MIN_WIDTH = 1080f;
    private static DisplayHelper instance;
    private final int minWidth;

    private DisplayHelper(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is used so results match in portrait and landscape.
        minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static synchronized DisplayHelper getInstance(Context context) {
        if (instance == null) instance = new DisplayHelper(context);
        return instance;
    }

    public int getSizeByMinWidth(int designSize) {
        // The product is an int before the float division; on a 720 pixel side, 100 gives 72000 /
        // 1080 = 66.67, rounded to 67.
        return Math.round(designSize * minWidth / DESIGN_MIN_WIDTH);
    }
}
