package com.privilin.hmcp.beans;

/**
 * Timing of the newest video frame: when the server captured it and when it was shown here, in
 * milliseconds of each side's clock.
 */
public class FrameDelayInfo {
    public long captureTime;
    public long renderTime;

    @Override
    public String toString() {
        return "FrameDelayInfo{captureTime=" + captureTime + ", renderTime=" + renderTime + "}";
    }
}
