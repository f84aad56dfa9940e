/*
 * Stand-in for the native IJK video player (a renderer, not rebuilt). It reads the stream that
 * the cloud-play server sends over HTTP as text lines "<captureTimeMillis> <payload>", one line
 * a frame, counts frames and bytes, and reports prepared, first frame, statistics and errors
 * through its listeners on the main thread. Nothing is decoded or drawn.
 */
package tv.privilin.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import com.privilin.hmcp.utils.CcallJava;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private static volatile int fpsPeriod;
    private static volatile int bandWidthPeriod;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private volatile boolean playing;
    private volatile boolean released;
    private volatile HttpURLConnection connection;

    /** Periods in seconds; 0 turns that statistic off. */
    public static void native_startStastics(int fpsPeriod, int bandWidthPeriod, int bandWidthPeak, int decodeTimePeriod) {
        IjkMediaPlayer.fpsPeriod = fpsPeriod;
        IjkMediaPlayer.bandWidthPeriod = bandWidthPeriod;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void prepareAsync() {
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "IjkMediaPlayer");
        readThread.setDaemon(true);
        readThread.start();
    }

    private void read() {
        try {
            connection = (HttpURLConnection) new URL(dataSource).openConnection();
            connection.setConnectTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            post(new Runnable() {
                @Override
                public void run() {
                    if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            });
            int frames = 0;
            long bytes = 0;
            long fpsStart = System.currentTimeMillis();
            long bandWidthStart = fpsStart;
            boolean first = true;
            String line;
            while (!released && (line = reader.readLine()) != null) {
                long now = System.currentTimeMillis();
                bytes += line.length() + 1;
                if (!playing) continue;
                frames++;
                int space = line.indexOf(' ');
                CcallJava.onFrameRendered(Long.parseLong(space < 0 ? line : line.substring(0, space)), now);
                if (first) {
                    first = false;
                    info(MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
                if (fpsPeriod > 0 && now - fpsStart >= fpsPeriod * 1000L) {
                    info(MEDIA_INFO_STATISTICS_FPS, frames);
                    frames = 0;
                    fpsStart = now;
                }
                if (bandWidthPeriod > 0 && now - bandWidthStart >= bandWidthPeriod * 1000L) {
                    info(MEDIA_INFO_STATISTICS_BANDWIDTH, (int) bytes);
                    bytes = 0;
                    bandWidthStart = now;
                }
            }
            if (!released) error("stream ended");
        } catch (IOException | RuntimeException e) {
            if (!released) error(e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void info(final int what, final int extra) {
        post(new Runnable() {
            @Override
            public void run() {
                if (onInfoListener != null) onInfoListener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    private void error(final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null && !onErrorListener.onErrorMsg(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0, msg)) {
                    onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0);
                }
            }
        });
    }

    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) runnable.run();
            }
        });
    }

    public void start() {
        playing = true;
    }

    public boolean isPlaying() {
        return playing && !released;
    }

    public void setVolume(float left, float right) {
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        released = true;
        playing = false;
        if (connection != null) connection.disconnect();
    }
}
