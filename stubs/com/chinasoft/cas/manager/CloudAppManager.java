/*
 * Stand-in for the cloud-phone SDK's session manager (a whole cloud-phone host, not rebuilt).
 * It records each call it is given (getRecord, and printed) and reports session states as the
 * SDK's integer codes: 512 when a start is asked, then 2048 when started, or 4353 (engine start
 * failed) when the start values name no app (no "appId"); 65535 for a call without a session.
 */
package com.chinasoft.cas.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class CloudAppManager {
    private static final CloudAppManager INSTANCE = new CloudAppManager();

    public interface CloudAppStateListener {
        void onNotify(int code, String msg);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> record = new ArrayList<>();
    private CloudAppStateListener listener;
    private boolean started;

    public static CloudAppManager getInstance() {
        return INSTANCE;
    }

    public List<String> getRecord() {
        return record;
    }

    public void setCloudAppStateListener(CloudAppStateListener listener) {
        this.listener = listener;
    }

    public void startCloudApp(Context context, Bundle params) {
        int appId = params == null ? 0 : params.getInt("appId");
        record("start " + appId);
        notifyState(512, "starting");
        started = appId != 0;
        notifyState(started ? 2048 : 4353, started ? "started" : "no app to start");
    }

    public void screenInputFitting(int width, int height, boolean keepRatio) {
        record("fit " + width + "x" + height);
    }

    public void resumeCloudApp() {
        session("resume");
    }

    public void pauseCloudApp() {
        session("pause");
    }

    public void stopCloudApp() {
        session("stop");
        started = false;
    }

    public void destroyCloudApp() {
        record("destroy");
        started = false;
    }

    public void sendKeyEvent2Cloud(KeyEvent event) {
        session("key " + event.getAction() + " " + event.getKeyCode());
    }

    public void sendTouchEvent2Cloud(MotionEvent event) {
        session("touch " + event.getAction() + " " + event.getX() + "," + event.getY());
    }

    public void sendMotionEvent2Cloud(MotionEvent event) {
        session("motion " + event.getAction() + " " + event.getX() + "," + event.getY());
    }

    private void session(String call) {
        record(call);
        if (!started) notifyState(65535, call + " without a session");
    }

    private void record(String call) {
        record.add(call);
        System.out.println("[cloud-phone] " + call);
    }

    private void notifyState(final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onNotify(code, msg);
            }
        });
    }
}
