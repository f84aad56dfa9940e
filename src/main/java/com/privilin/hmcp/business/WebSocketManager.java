/*
 * Each socket type has at most one current OkHttp WebSocket. connect replaces any old one, and
 * every listener callback first checks that its socket is still current for its type, so events
 * from a replaced or closed socket are dropped. The three maps are only read and written in
 * synchronized methods, while handler callbacks are moved from OkHttp's threads to the main
 * thread. Text is sent only through sockets marked connected.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.WebSocketCloseNotification;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Holds the session's WebSockets (OkHttp) and calls each one's handler on the main thread.
 * The access socket carries server messages and heartbeats ("ping" answered by "pong"). On the
 * instance socket the first message measures the clock difference: {"type":"clock","t":sent}
 * is answered with {"type":"clock","t":sent,"s":serverTime}; every later "clock" answer updates it.
 */
public class WebSocketManager implements IWebSocket {
    private static final String TAG = "WebSocketManager";

    public enum WebSocketType {
        TYPE_ACCESS, TYPE_INSTANCE, TYPE_INSTANCE_WS_SERVER
    }

    /**
     * Callbacks of one socket; each does nothing unless overridden.
     */
    public static class SimpleInstanceConnectionHandler {
        public void onConnect(boolean isReconnect) {
        }

        public void onDisconnect(WebSocketCloseNotification code, String reason, boolean showPrompt) {
        }

        public void onTextMessage(String payload) {
        }

        public void onHeartBeatSuccess() {
        }

        /**
         * Called only while the stored difference is still 0, which is normally the first clock
         * answer this manager receives.
         */
        public void onFirstDiffClockSuccess(long clockDiffTime) {
        }

        /**
         * clockDiffUse is the round trip in ms, from sending the clock request to handling its
         * answer.
         */
        public void onClockDiffChange(long clockDiffTime, int clockDiffUse) {
        }
    }

    /**
     * Every handler callback is posted here, so callbacks run on the main thread in arrival order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<WebSocketType, WebSocket> sockets = new EnumMap<>(WebSocketType.class);
    /**
     * Set true on open and false on close or failure; a missing entry counts as not connected.
     */
    private final Map<WebSocketType, Boolean> connected = new EnumMap<>(WebSocketType.class);
    /**
     * Counts connect calls per type, so every connect after the first one for its type reports
     * isReconnect true, even if the earlier socket never opened.
     */
    private final Map<WebSocketType, Integer> connectCount = new EnumMap<>(WebSocketType.class);
    private long lastUserOperationTimestamp;
    /**
     * 0 means not measured yet. It is never reset, so a reconnect does not count as first; a
     * measured difference of exactly 0 makes the next answer count as first again.
     */
    private long clockDiffTime;

    public WebSocketManager(Context context) {
    }

    public void connect2Access(String url, SimpleInstanceConnectionHandler handler) {
        connect(WebSocketType.TYPE_ACCESS, url, handler);
    }

    @Override
    public void connect2Instance(String url, SimpleInstanceConnectionHandler handler) {
        connect(WebSocketType.TYPE_INSTANCE, url, handler);
    }

    @Override
    public void connect2InstanceWsServer(String url, SimpleInstanceConnectionHandler handler) {
        connect(WebSocketType.TYPE_INSTANCE_WS_SERVER, url, handler);
    }

    private synchronized void connect(final WebSocketType type, String url, final SimpleInstanceConnectionHandler handler) {
        // Closing first removes the old socket from the map, so its late events fail isCurrent.
        close(type);
        Integer count = connectCount.get(type);
        // Example: on the first connect of a type, count is null, so isReconnect is false and 1 is
        // stored; the next connect sees 1, so isReconnect is true.
        final boolean isReconnect = count != null && count > 0;
        connectCount.put(type, count == null ? 1 : count + 1);
        Request request = new Request.Builder().url(url).build();
        WebSocket socket = HmcpManager.getInstance().getClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (!isCurrent(type, webSocket)) return;
                setConnected(type, true);
                if (type == WebSocketType.TYPE_INSTANCE) {
                    // The instance socket starts the clock measurement itself, before its handler
                    // hears of the connection.
                    sendClock(webSocket);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onConnect(isReconnect);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                if (!isCurrent(type, webSocket)) return;
                // A plain "pong" is the heartbeat answer and never reaches onTextMessage.
                if ("pong".equals(text)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onHeartBeatSuccess();
                        }
                    });
                    return;
                }
                // Matched by prefix, so a clock answer must begin exactly with this text, with no
                // spaces and type as the first key; any other text goes to onTextMessage.
                if (text.startsWith("{\"type\":\"clock\"")) {
                    onClock(text, handler);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(text);
                    }
                });
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A clean close by the server and a failure both end in closed, and they differ
                // only in the notification and the reason.
                closed(webSocket, WebSocketCloseNotification.SERVER_CLOSED, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed(webSocket, WebSocketCloseNotification.CONNECTION_LOST, String.valueOf(t));
            }

            private void closed(WebSocket webSocket, final WebSocketCloseNotification notification, final String reason) {
                // A socket closed through close was already removed from the map, so its close
                // events stop here and the handler hears nothing of them.
                if (!isCurrent(type, webSocket)) return;
                LogUtils.i(TAG, type + " closed: " + reason);
                setConnected(type, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onDisconnect(notification, reason, true);
                    }
                });
            }
        });
        // Stored while the lock is still held; an onOpen that arrives early waits in isCurrent
        // until this put, so it is not taken for a stale socket.
        sockets.put(type, socket);
    }

    private synchronized boolean isCurrent(WebSocketType type, WebSocket webSocket) {
        return sockets.get(type) == webSocket;
    }

    private synchronized void setConnected(WebSocketType type, boolean value) {
        connected.put(type, value);
    }

    private void sendClock(WebSocket webSocket) {
        webSocket.send("{\"type\":\"clock\",\"t\":" + System.currentTimeMillis() + "}");
    }

    private void onClock(String text, final SimpleInstanceConnectionHandler handler) {
        try {
            JSONObject clock = new JSONObject(text);
            long now = System.currentTimeMillis();
            long sent = clock.getLong("t");
            // device time at the moment the server stamped s, less the server's time
            final long diff = (sent + now) / 2 - clock.getLong("s");
            final boolean first = clockDiffTime == 0;
            clockDiffTime = diff;
            final int use = (int) (now - sent);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (first) {
                        handler.onFirstDiffClockSuccess(diff);
                    } else {
                        handler.onClockDiffChange(diff, use);
                    }
                }
            });
        } catch (JSONException e) {
            // A malformed clock answer is only logged, and the stored difference stays as it was.
            LogUtils.e(TAG, "bad clock message " + text);
        }
    }

    /** Heartbeat of the access socket; the instance socket re-measures the clock. */
    public void sendPing2() {
        // socket() returns null for a socket not marked connected, so the ping and the clock
        // request are each skipped on their own.
        WebSocket access = socket(WebSocketType.TYPE_ACCESS);
        if (access != null) access.send("ping");
        WebSocket instance = socket(WebSocketType.TYPE_INSTANCE);
        if (instance != null) sendClock(instance);
    }

    private synchronized WebSocket socket(WebSocketType type) {
        return Boolean.TRUE.equals(connected.get(type)) ? sockets.get(type) : null;
    }

    @Override
    public synchronized boolean isConnect(WebSocketType type) {
        return Boolean.TRUE.equals(connected.get(type));
    }

    @Override
    public boolean sendTextMessage(WebSocketType type, String text) {
        return sendTextMessage(type, text, true);
    }

    @Override
    public boolean sendTextMessage(WebSocketType type, String text, boolean updateTimestamp) {
        WebSocket socket = socket(type);
        if (socket == null) {
            // Dropped text is not queued; the false return is the only sign the caller gets.
            LogUtils.e(TAG, type + " not connected, dropped: " + text);
            return false;
        }
        // Only instance traffic counts as a user operation, and updateTimestamp false keeps the
        // previous time.
        if (type == WebSocketType.TYPE_INSTANCE && updateTimestamp) {
            lastUserOperationTimestamp = System.currentTimeMillis();
        }
        // True means OkHttp queued the text, not that it was delivered.
        return socket.send(text);
    }

    private synchronized void close(WebSocketType type) {
        WebSocket socket = sockets.remove(type);
        connected.put(type, false);
        // 1000 is the WebSocket normal-closure code.
        if (socket != null) socket.close(1000, "close");
    }

    @Override
    public void disconnect() {
        for (WebSocketType type : WebSocketType.values()) close(type);
    }

    @Override
    public void disconnect2Instance() {
        close(WebSocketType.TYPE_INSTANCE);
        // The screen-server socket is closed along with the instance socket, while the access
        // socket stays open.
        close(WebSocketType.TYPE_INSTANCE_WS_SERVER);
    }

    @Override
    public long getLastUserOperationTimestamp() {
        return lastUserOperationTimestamp;
    }
}
