/*
 * Stand-in for the native IJK video player (a renderer, not rebuilt). It reads the stream that
 * the cloud-play server sends over a WebSocket as text messages "<captureTimeMillis> <payload>",
 * one message a frame, counts frames and bytes, and reports prepared, first frame, statistics and errors
 * through its listeners on the main thread. Nothing is decoded or drawn.
 */
package tv.privilin.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import com.privilin.hmcp.utils.CcallJava;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static volatile int fpsPeriod;
    private static volatile int bandWidthPeriod;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private volatile boolean playing;
    private volatile boolean released;
    private WebSocket socket;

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
        read();
    }

    private void read() {
        socket = CLIENT.newWebSocket(new Request.Builder().url(dataSource).build(), new WebSocketListener() {
            private int frames;
            private long bytes;
            private long fpsStart = System.currentTimeMillis();
            private long bandWidthStart = fpsStart;
            private boolean first = true;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String line) {
                long now = System.currentTimeMillis();
                bytes += line.length();
                if (!playing) return;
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

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                if (!released) error("stream ended: " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!released) error(t.toString());
            }
        });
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

    /**
     * This stub ignores both volume arguments, unlike the IJK player, which sets the left and
     * right playback volume.
     */
    public void setVolume(float left, float right) {
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        released = true;
        playing = false;
        if (socket != null) socket.cancel();
    }
}
