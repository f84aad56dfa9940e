package com.privilin.hmcp.utils;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Measures the download speed by fetching a test file, sampling the speed every 200 ms.
 */
public class FileDownloadUtil {

    public interface OnSpeedTestCompletionListener {
        void onCompletion(float speed, SpeedGather gather);
    }

    /** Set to end a running test early; what was read so far still counts. */
    public volatile boolean stopSpeedTest;

    private final OkHttpClient client;

    public FileDownloadUtil(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Downloads url on a thread of its own and reports the mean speed in KB/s, -1 when nothing
     * could be read.
     */
    public void speedTest(final String url, final OnSpeedTestCompletionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SpeedGather gather = new SpeedGather();
                long total = 0;
                long start = System.currentTimeMillis();
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    InputStream in = response.body().byteStream();
                    byte[] buffer = new byte[8192];
                    long sampleStart = start;
                    long sampleBytes = 0;
                    int n;
                    while (!stopSpeedTest && (n = in.read(buffer)) > 0) {
                        total += n;
                        sampleBytes += n;
                        long now = System.currentTimeMillis();
                        if (now - sampleStart >= 200) {
                            gather.add(sampleBytes / 1.024f / (now - sampleStart));
                            sampleStart = now;
                            sampleBytes = 0;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("FileDownloadUtil", "speedTest " + e);
                }
                long spent = Math.max(1, System.currentTimeMillis() - start);
                float speed = total == 0 ? -1 : total / 1.024f / spent;
                if (listener != null) listener.onCompletion(speed, gather);
            }
        }, "speed-test").start();
    }
}
