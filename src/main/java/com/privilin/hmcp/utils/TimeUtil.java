package com.privilin.hmcp.utils;

/**
 * Moments of the running session, for timing reports.
 */
public class TimeUtil {
    /** When the stream address arrived. */
    public static long StreamUrl;
}
