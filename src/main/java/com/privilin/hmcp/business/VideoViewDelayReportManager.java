package com.privilin.hmcp.business;

import android.os.Handler;
import android.os.Looper;

import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.widgets.HmcpVideoView;

/**
 * Every interval seconds (5 when the server gives none) reads the view's video latency and
 * hands it to the app's UI listener, with the latency of the newest frame as overlay figure.
 */
public class VideoViewDelayReportManager {
    private final HmcpVideoView videoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoDelayInfo reportDelayInfo;
    private Runnable task;

    public VideoViewDelayReportManager(HmcpVideoView videoView) {
        this.videoView = videoView;
    }

    public void startCollectionReport(int intervalSeconds) {
        stopCollectionReport();
        final long interval = (intervalSeconds > 0 ? intervalSeconds : 5) * 1000L;
        task = new Runnable() {
            @Override
            public void run() {
                VideoDelayInfo info = videoView.getClockDiffVideoLatencyInfo();
                if (info != null) {
                    reportDelayInfo = info;
                    videoView.notifyVideoLatency(info.getNetDelay(), true);
                }
                handler.postDelayed(this, interval);
            }
        };
        handler.postDelayed(task, interval);
    }

    public void stopCollectionReport() {
        if (task != null) handler.removeCallbacks(task);
        task = null;
    }

    public VideoDelayInfo getReportDelayInfo() {
        return reportDelayInfo;
    }
}
