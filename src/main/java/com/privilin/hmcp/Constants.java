package com.privilin.hmcp;

import android.graphics.Color;

/**
 * Fixed values and switches of the cloud-play SDK.
 */
public class Constants {
    /** Platform code sent with every Countly event. */
    public static final int ANDROID_TYPE = 1;
    public static final boolean CONFIG_IS_COMPATIBLE_IPV6 = false;
    /** Whether getInputUrl and getQRCodeData hand out the input and screen addresses. */
    public static final boolean GET_INPUT = true;
    public static final boolean GET_QR_CODE_DATA = true;
    /** Reach of the keyboard direction keys when a mapping gives none. */
    public static final float KEYBOARD_RX = 0.1f;
    public static final float KEYBOARD_RY = 0.18f;
    public static final int LOADING_BG = Color.BLACK;
    /** Error text of a refused play whose bit rate is below the minimum. */
    public static final String MINIMUM_BITRATE = "minimum bitrate";
    public static boolean PLAY_PREPARE = false;
    /** Screen brightness to set on the first frame, 0 to leave it. */
    public static float SCREEN_BRIGHTNESS = 0;
    /** Milliseconds after which an idle left stick is released. */
    public static final long TRACK_BALL_TASK_TIMER = 200;
    /** Seconds to wait for a stream address before the cloud service is refreshed. */
    public static final int VIDEO_URL_TIMER_INTVAL = 30;
    /** Lowest bit rate, in kbit/s, at which play is allowed. */
    public static final int MINIMUM_PLAY_BITRATE = 1000;
}
