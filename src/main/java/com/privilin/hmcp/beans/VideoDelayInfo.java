package com.privilin.hmcp.beans;

/**
 * The video latency of the newest frame, with the clock difference between server and device
 * taken out, and the bit rate and fps of the same period.
 */
public class VideoDelayInfo {
    public long videoLatency;
    public int clockDiffUse;
    public int bitRate;
    public int videoFps;

    public VideoDelayInfo(FrameDelayInfo frameDelayInfo, long clockDiffTime, int clockDiffUse) {
        this.clockDiffUse = clockDiffUse;
        if (frameDelayInfo != null && frameDelayInfo.captureTime > 0) {
            this.videoLatency = frameDelayInfo.renderTime - frameDelayInfo.captureTime - clockDiffTime;
        }
    }

    public int getNetDelay() {
        return (int) videoLatency;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }
}
