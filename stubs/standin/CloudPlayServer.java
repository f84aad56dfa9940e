/*
 * Stand-in for the game's cloud-play server (a game's server, not rebuilt): one local HTTP and
 * WebSocket server (OkHttp's MockWebServer) answering the requests of the SDK's business classes.
 * GET /sdk/config gives the Countly address and the resolutions; POST /play grants a cloud id and
 * the access socket; POST /cloudService queues the session (one queue update, operation 1) and
 * then hands the stream (operation 5) over the access socket; /stream/video sends about 30 frames
 * a second, "<server time> <payload>"; /input prints and keeps every input message and answers
 * clock messages; /release ends the session. GET /speedtest is the speed-test file.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CloudPlayServer {
    private static final String RESOLUTIONS = "[{\"id\":\"0\",\"name\":\"高清\",\"resolution\":\"1920x1080\",\"peakBitRate\":\"8000\",\"bitRate\":\"6000\",\"defaultChoice\":\"0\"},"
            + "{\"id\":\"1\",\"name\":\"标清\",\"resolution\":\"1280x720\",\"peakBitRate\":\"4000\",\"bitRate\":\"3000\",\"defaultChoice\":\"1\"},"
            + "{\"id\":\"2\",\"name\":\"流畅\",\"resolution\":\"960x540\",\"peakBitRate\":\"2000\",\"bitRate\":\"1500\",\"defaultChoice\":\"0\"}]";
    /** The server's clock runs apart from the device's, as a remote host's does; the SDK measures it. */
    private static final long CLOCK_OFFSET_MS = 1500;
    private static final String FRAME_PAYLOAD = new String(new char[1200]).replace('\0', 'f');

    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private final AtomicInteger sessions = new AtomicInteger();
    private final Map<String, WebSocket> accessSockets = new ConcurrentHashMap<>();
    private final List<String> inputs = new CopyOnWriteArrayList<>();
    private final String countlyUrl;
    private final String base;

    public CloudPlayServer(int port, String countlyUrl) throws IOException {
        this.countlyUrl = countlyUrl;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "127.0.0.1:" + server.getPort();
    }

    /** Every input message received on an instance socket, oldest first. */
    public List<String> getInputs() {
        return inputs;
    }

    public void shutdown() throws IOException {
        timer.shutdownNow();
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        String route = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        final String cid = request.getRequestUrl().queryParameter("cid");
        JSONObject body = "POST".equals(request.getMethod()) ? JSON.parseObject(request.getBody().readUtf8()) : new JSONObject();
        System.out.println("[cloud-play] " + request.getMethod() + " " + path + " " + body);
        switch (route) {
            case "/sdk/config":
                return json(ok().fluentPut("countlyUrl", countlyUrl)
                        .fluentPut("accessKey", "key-" + request.getRequestUrl().queryParameter("packageName"))
                        .fluentPut("resolutions", JSON.parseArray(RESOLUTIONS)));
            case "/play":
                return json(play(body));
            case "/cloudService":
                return json(cloudService(body));
            case "/switchResolution":
                return json(switchResolution(body));
            case "/release":
                System.out.println("[cloud-play] released " + body.getString("cid"));
                sessions.decrementAndGet();
                return json(ok());
            case "/updateUID":
                return json(ok().fluentPut("resetWebsocket", false));
            case "/command":
            case "/control":
                return json(ok().fluentPut("data", new JSONObject().fluentPut("pkgName", body.getString("cid"))));
            case "/speedtest":
                return new MockResponse().setBody(new Buffer().write(new byte[512 * 1024]));
            case "/access":
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        accessSockets.put(cid, webSocket);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        if ("ping".equals(text)) webSocket.send("pong");
                    }
                });
            case "/input":
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        if (text.startsWith("{\"type\":\"clock\"")) {
                            webSocket.send(text.substring(0, text.lastIndexOf('}')) + ",\"s\":" + serverTime() + "}");
                            return;
                        }
                        inputs.add(text);
                        System.out.println("[cloud-play] input " + cid + ": " + text);
                    }
                });
            case "/stream/video":
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    private ScheduledFuture<?> frames;

                    @Override
                    public void onOpen(final WebSocket webSocket, Response response) {
                        frames = timer.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                if (!webSocket.send(serverTime() + " " + FRAME_PAYLOAD)) frames.cancel(false);
                            }
                        }, 0, 33, TimeUnit.MILLISECONDS);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        frames.cancel(false);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        if (frames != null) frames.cancel(false);
                    }
                });
            default:
                return json(new JSONObject().fluentPut("code", 404).fluentPut("msg", "no " + route));
        }
    }

    private JSONObject play(JSONObject body) {
        String cid = "cid-" + body.getString("appId") + "-" + sessions.incrementAndGet();
        JSONObject meta = new JSONObject()
                .fluentPut("prompt_wait_message", "排队中，您前面还有%s人")
                .fluentPut("prompt_wait_man_time", "排队中，您前面还有%s人，预计等待%s")
                .fluentPut("prompt_hmcp_error", "连接失败，请稍后重试")
                .fluentPut("bw_check_large_file_url", "http://" + base + "/speedtest");
        return ok().fluentPut("cid", cid).fluentPut("accessUrl", "ws://" + base + "/access?cid=" + cid)
                .fluentPut("reportFrameDelayInterval", 5).fluentPut("metaInfos", meta)
                .fluentPut("resolutions", JSON.parseArray(RESOLUTIONS));
    }

    /** A first request waits in the queue (one update ahead of it per other session), a refresh gets the stream at once. */
    private JSONObject cloudService(JSONObject body) {
        final String cid = body.getString("cid");
        final String resolutionId = body.getString("resolutionId") == null ? "1" : body.getString("resolutionId");
        long delay = 100;
        if (body.getIntValue("refresh") == 0) {
            final int ahead = Math.max(1, sessions.get());
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    push(cid, new JSONObject().fluentPut("operation", 1)
                            .fluentPut("data", new JSONObject().fluentPut("index", ahead).fluentPut("timeStr", "")));
                }
            }, 300, TimeUnit.MILLISECONDS);
            delay = 1500;
        }
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                push(cid, new JSONObject().fluentPut("operation", 5).fluentPut("data", new JSONObject()
                        .fluentPut("videoUrl", "ws://" + base + "/stream/video?cid=" + cid)
                        .fluentPut("audioUrl", "ws://" + base + "/stream/audio?cid=" + cid)
                        .fluentPut("inputUrl", "ws://" + base + "/input?cid=" + cid)
                        .fluentPut("screenUrl", "")
                        .fluentPut("resolutionInfo", resolution(resolutionId))));
            }
        }, delay, TimeUnit.MILLISECONDS);
        return ok().fluentPut("cid", cid).fluentPut("resolutionId", resolutionId);
    }

    private JSONObject switchResolution(JSONObject body) {
        JSONObject info = resolution(body.getString("resolutionId"));
        return info == null ? new JSONObject().fluentPut("code", 201).fluentPut("msg", "no such resolution") : ok().fluentPut("resolution", info);
    }

    private static JSONObject resolution(String id) {
        JSONArray all = JSON.parseArray(RESOLUTIONS);
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    private void push(String cid, JSONObject payload) {
        WebSocket access = accessSockets.get(cid);
        JSONObject message = new JSONObject().fluentPut("type", 2).fluentPut("cid", cid).fluentPut("payload", payload.toJSONString());
        System.out.println("[cloud-play] to " + cid + ": " + message);
        if (access != null) access.send(message.toJSONString());
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("code", 0);
    }

    private static MockResponse json(JSONObject answer) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toJSONString());
    }

    private static long serverTime() {
        return System.currentTimeMillis() + CLOCK_OFFSET_MS;
    }
}
