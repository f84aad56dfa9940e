/*
 * Process-wide singleton that loads the SDK config from the cloud-play server and times TCP
 * connects on request. init builds the config address from a resource string and the package name
 * and fetches it on the shared OkHttpClient. On code 0 it keeps the resolutions and the Countly
 * address, sets INIT_SUCCESS, starts Countly and then reports success. Every outcome reaches the
 * listener on the main thread. doNetPing and doTraceRoute each run connectTimes on their own
 * thread and record a Countly event, sharing one stop flag that either stop method sets.
 */
package com.privilin.hmcp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Entry of the cloud-play SDK: init loads the SDK config from the cloud-play server (address:
 * R.string.cloud_play_server_url), keeps the resolutions it offers and starts Countly with the
 * address it names. It also runs the network checks the server asks for.
 */
public class HmcpManager {
    private static final String TAG = "HmcpManager";
    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    private static HmcpManager sInstance;

    /**
     * Static and only ever set to true here; nothing in this class resets it.
     */
    public static boolean INIT_SUCCESS = false;
    public static boolean IsSpeedTesting = false;

    /** Result of a network check. */
    public interface OnNetCheckListener {
        void onResult(String result);
    }

    /**
     * Shared with HmcpRequest and the speed test, so the 5 s connect timeout applies to every
     * request the SDK makes.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set at the start of init before the request goes out; HmcpRequest builds every URL from it,
     * so it stays null until init has been called.
     */
    private String serverUrl;
    private String countlyUrl;
    private String cloudId;
    private List<ResolutionInfo> resolutionDatas;
    /**
     * Volatile because the stop methods write it on the caller's thread while the check threads
     * read it in their loop.
     */
    private volatile boolean stopNetCheck;

    public static synchronized HmcpManager getInstance() {
        if (sInstance == null) {
            sInstance = new HmcpManager();
        }
        return sInstance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void init(final Context context, final OnInitCallBackListener listener) {
        final Context appContext = context.getApplicationContext();
        serverUrl = appContext.getString(R.string.cloud_play_server_url);
        Request request = new Request.Builder().url(serverUrl + "/sdk/config?packageName=" + appContext.getPackageName()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG, "init failed " + e);
                fail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the OkHttp thread; listener callbacks are always posted to the main
                // thread instead of being called from here.
                String body = response.body().string();
                try {
                    JSONObject config = JSON.parseObject(body);
                    if (config.getIntValue("code") != 0) {
                        fail(config.getString("msg"));
                        return;
                    }
                    // If the body does not parse or has no resolutions array, a RuntimeException
                    // is thrown and the catch below reports it through fail.
                    resolutionDatas = config.getJSONArray("resolutions").toJavaList(ResolutionInfo.class);
                    countlyUrl = config.getString("countlyUrl");
                    // A missing or empty countlyUrl falls back to the address in
                    // R.string.countly_server_url.
                    if (countlyUrl == null || countlyUrl.isEmpty()) {
                        countlyUrl = appContext.getString(R.string.countly_server_url);
                    }
                    // Set before Countly starts and before success is posted, so the listener
                    // already sees a finished init.
                    INIT_SUCCESS = true;
                    CountlyUtil.init(appContext, countlyUrl, config.getString("accessKey"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.success();
                        }
                    });
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "init bad config " + body);
                    fail(e.toString());
                }
            }

            // Posts to the main thread so that fail and success reach the listener on the same
            // thread.
            private void fail(final String error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.fail(error);
                    }
                });
            }
        });
    }

    public String getCountlyUrl() {
        return countlyUrl;
    }

    public List<ResolutionInfo> getResolutionDatas() {
        return resolutionDatas;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void stopSpeedTesting() {
        IsSpeedTesting = false;
    }

    public void stopAdvertDownload() {
        // no advert is downloaded before play in this SDK
    }

    /**
     * Times times TCP connects of host's port 80 (or the port in host) and records the times,
     * in ms, as Countly event 12060; size is kept in the record.
     */
    public void doNetPing(final String host, final int times, final int size, final OnNetCheckListener listener) {
        // Cleared first so that an earlier stop does not end this check at once.
        stopNetCheck = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For host "h:8080", size 64 and two attempts of 35 ms and a failure, the result
                // is "h:8080,64:35;-1;".
                String result = host + "," + size + ":" + connectTimes(host, times);
                CountlyUtil.recordEvent("12060", result);
                if (listener != null) listener.onResult(result);
            }
        }, "net-ping").start();
    }

    /**
     * The route check a server asks for: the stream host of url, timed as doNetPing does.
     */
    public void doTraceRoute(Context context, final String url, final int times, final OnNetCheckListener listener) {
        stopNetCheck = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the authority of url is kept; for a url with authority "h:9000",
                // connectTimes connects to port 9000, and a null url gives an empty host and an
                // empty result.
                String host = url == null ? "" : URI.create(url).getAuthority();
                String result = host + ":" + connectTimes(host, times);
                CountlyUtil.recordEvent("12061", result);
                if (listener != null) listener.onResult(result);
            }
        }, "trace-route").start();
    }

    private String connectTimes(String host, int times) {
        StringBuilder sb = new StringBuilder();
        // An empty or null host returns "" without any connect attempt.
        if (host == null || host.isEmpty()) return "";
        String name = host;
        int port = 80;
        int colon = host.lastIndexOf(':');
        // Splits at the last colon: "h:9000" gives name "h" and port 9000; a host with no colon
        // keeps port 80.
        if (colon > 0) {
            name = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        // At least one attempt is made even when times is 0 or negative; the stop flag is checked
        // before each attempt, so an attempt already under way still finishes.
        for (int i = 0; i < Math.max(1, times) && !stopNetCheck; i++) {
            long start = System.currentTimeMillis();
            try (Socket socket = new Socket()) {
                // A refused connect or one that takes longer than 3000 ms appends -1 instead of a
                // time.
                socket.connect(new InetSocketAddress(name, port), 3000);
                sb.append(System.currentTimeMillis() - start);
            } catch (IOException e) {
                sb.append(-1);
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Both stop methods set the same flag, so either one ends whichever check is running.
     */
    public void stopNetPing() {
        stopNetCheck = true;
    }

    public void stopTraceRoute() {
        stopNetCheck = true;
    }
}
