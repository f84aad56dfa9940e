/*
 * Volley calls getBodyContentType and getBody when it sends the request, so the body string goes
 * out as UTF-8 form data. Volley parses the answer bytes into text off the main thread, and
 * deliverResponse then hands that string to the listener.
 */
package com.privilin.hmcp.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * A Volley request that posts a form body (the Countly event data) and hands on the answer as
 * text.
 */
public class CountlyRequest extends Request<String> {
    private final String body;
    private final Response.Listener<String> listener;

    public CountlyRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        // body must be non-null and already form-encoded, since it is only converted to UTF-8
        // bytes here.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Any charset the server names is ignored and the answer is always read as UTF-8, while
        // its cache headers are kept for Volley.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
