/*
 * Turns each named step of a session (titles, speed test, waiting, first frame) into a fixed
 * sceneId and passes it through sceneChanged as a small JSON record for the app listener. A null
 * listener makes every method here do nothing.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.listeners.HmcpPlayerListener;

/**
 * Tells the app the scene of the session changed: HmcpPlayerListener.onSceneChanged gets
 * {"sceneId": id, "extraInfo": info}.
 */
public class SendSceneState {

    public static void sceneChanged(HmcpPlayerListener listener, String sceneId, String extraInfo) {
        if (listener == null) return;
        JSONObject scene = new JSONObject();
        scene.put("sceneId", sceneId);
        // A null extraInfo becomes an empty string, so the key is always present in the JSON.
        scene.put("extraInfo", extraInfo == null ? "" : extraInfo);
        listener.onSceneChanged(scene.toJSONString());
    }

    public static void startPlayingTitles(Context context, HmcpPlayerListener listener) {
        sceneChanged(listener, "startPlayingTitles", null);
    }

    public static void speedTestStart(Context context, HmcpPlayerListener listener) {
        sceneChanged(listener, "speedTestStart", null);
    }

    public static void speedTestCompleted(Context context, HmcpPlayerListener listener, float speed) {
        JSONObject extra = new JSONObject();
        // The speed is nested as JSON text inside extraInfo, e.g. extraInfo "{\"speed\":2.5}",
        // rather than as a number field of the scene.
        extra.put("speed", speed);
        sceneChanged(listener, "speedTestCompleted", extra.toJSONString());
    }

    public static void startWait(Context context, HmcpPlayerListener listener) {
        sceneChanged(listener, "startWait", null);
    }

    public static void needWait(Context context, HmcpPlayerListener listener) {
        sceneChanged(listener, "needWait", null);
    }

    public static void firstFrameArrival(Context context, HmcpPlayerListener listener) {
        sceneChanged(listener, "firstFrameArrival", null);
    }

    /** A change of network: the app reconnects. */
    public static void networkCuts(HmcpPlayerListener listener, NetWorkState state) {
        // Unlike the scene methods, the state goes straight to onNetworkChanged with no JSON
        // wrapping.
        if (listener != null) listener.onNetworkChanged(state);
    }
}
