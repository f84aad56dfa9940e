package com.privilin.hmcp.utils;

import com.privilin.hmcp.beans.FrameDelayInfo;

/**
 * Frame timing reported by the video player: the capture time the server stamped on the newest
 * frame and when it was shown.
 */
public class CcallJava {
    private static final FrameDelayInfo frameDelayInfo = new FrameDelayInfo();

    /** Called by the player for each frame shown. */
    public static void onFrameRendered(long captureTime, long renderTime) {
        synchronized (frameDelayInfo) {
            frameDelayInfo.captureTime = captureTime;
            frameDelayInfo.renderTime = renderTime;
        }
    }

    public FrameDelayInfo getFrameDelayInfoNow() {
        synchronized (frameDelayInfo) {
            FrameDelayInfo info = new FrameDelayInfo();
            info.captureTime = frameDelayInfo.captureTime;
            info.renderTime = frameDelayInfo.renderTime;
            return info;
        }
    }
}
