package com.privilin.hmcp.listeners;

/**
 * Figures for the overlay of the stream screen: bandwidth, video latency and the periodic
 * latency report.
 */
public interface HmcpUIListener {
    void onBandwidth(int bandwidth);

    void onVideoLatency(int videoLatency);

    void onTimerUploadNotify(int videoLatency);
}
