/*
 * Sends a byte payload with a gzip content type by POST to the configured server address plus a
 * path, using one client per process. The two public posts differ only in the path. post enqueues
 * the call and returns at once; the callback later gets either the response text or an error code.
 */
package com.lordalia.analysis.net.impl;

import android.content.Context;

import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.xy51.yts.stream.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads gzip data to the analysis server (address: the analysis_server_url setting): usage logs
 * to /analysis/log, crash reports to /analysis/stacktrace. The callback runs on OkHttp's thread.
 */
public class AnalsiApi {
    private static final MediaType GZIP = MediaType.parse("application/gzip");
    private static AnalsiApi instance;
    private final String serverUrl;
    private final OkHttpClient client = new OkHttpClient();

    private AnalsiApi(Context context) {
        serverUrl = context.getString(R.string.analysis_server_url);
    }

    public static synchronized AnalsiApi getInstance(Context context) {
        // The application context is passed in, so the singleton holds no activity, and the server
        // address is read only on the first call.
        if (instance == null) instance = new AnalsiApi(context.getApplicationContext());
        return instance;
    }

    public void postAnalysisLog(byte[] zipData, AnalysiTaskCallback<String> callback) {
        post("/analysis/log", zipData, callback);
    }

    public void postStackTrance(byte[] zipData, AnalysiTaskCallback<String> callback) {
        post("/analysis/stacktrace", zipData, callback);
    }

    private void post(String path, byte[] data, final AnalysiTaskCallback<String> callback) {
        Request request = new Request.Builder().url(serverUrl + path)
                .post(RequestBody.create(GZIP, data == null ? new byte[0] : data)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // -1 stands for any failure before a response arrived, such as no route or a
                // timeout, kept apart from HTTP status codes.
                callback.onError(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx status counts as success. For any other status the body is not read
                // and only the code is passed on, so a 500 gives onError(500).
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body().string());
                } else {
                    callback.onError(response.code());
                }
                response.close();
            }
        });
    }
}
