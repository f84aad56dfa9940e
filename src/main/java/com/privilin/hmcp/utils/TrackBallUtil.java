package com.privilin.hmcp.utils;

/**
 * Keeps stick deflections inside the unit circle.
 */
public class TrackBallUtil {
    /** Whether (x, y) lies inside the unit circle. */
    public static boolean distencePC(float x, float y) {
        return x * x + y * y <= 1f;
    }

    /** (x, y) pulled back onto the unit circle, as two decimal strings. */
    public static String[] getPCdistence(float x, float y) {
        double length = Math.sqrt(x * x + y * y);
        if (length == 0) return new String[]{"0", "0"};
        return new String[]{String.valueOf((float) (x / length)), String.valueOf((float) (y / length))};
    }
}
