package com.lordalia.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordalia.cloud.mqtt.MQTTClient;
import com.lordalia.contract.MainContract;
import com.lordalia.model.HWCloudStatus;
import com.lordalia.pay.virtual.utils.LOG;
import com.lordalia.ysdk.api.YTSSDK;

/**
 * What both backends share: the app SDK, messages to the container app, MQTT reports and
 * messages, and the session's game time from the start intent's "playTime" (ms): the time left is
 * shown at the start, a hint comes when one minute is left, and the end when none is.
 */
public class HomePresenter {
    private static final long HINT_BEFORE_END = 60 * 1000L;
    protected final Activity activity;
    private final MainContract.View view;
    private CountDownTimer playTimer;

    public HomePresenter(Activity activity) {
        this.activity = activity;
        this.view = (MainContract.View) activity;
        MQTTClient.getInstance().init(activity, new MQTTClient.OnMessageListener() {
            @Override
            public void onMessage(String payload) {
                analysisEvent(payload);
            }
        });
    }

    public void initYSDK() {
        YTSSDK.getInstance().init(activity);
        long playTime = activity.getIntent().getIntExtra("playTime", 0);
        if (playTime <= 0) return;
        view.showUsableTime((int) (playTime / 60000));
        playTimer = new CountDownTimer(playTime, 1000) {
            private boolean hinted;

            @Override
            public void onTick(long millisUntilFinished) {
                if (!hinted && millisUntilFinished <= HINT_BEFORE_END) {
                    hinted = true;
                    view.timeHint();
                }
            }

            @Override
            public void onFinish() {
                view.timeoutEnd();
            }
        }.start();
    }

    public void sendMsg2Plugin(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        sendMsg2Plugin(bundle);
    }

    public void sendMsg2Plugin(Bundle bundle) {
        YTSSDK.getInstance().sendMessage(bundle);
    }

    /** The intent's "ytsFunOpen": whether the end of game time also ends the stream (default true). */
    public boolean getYtsFunOpen() {
        return activity.getIntent().getBooleanExtra("ytsFunOpen", true);
    }

    public void sendMQTTMessage(int type, long fps, int videoLatency) {
        JSONObject report = new JSONObject();
        report.put("type", type);
        report.put("fps", fps);
        report.put("videoLatency", videoLatency);
        report.put("appId", activity.getIntent().getIntExtra("appId", 0));
        MQTTClient.getInstance().publish(report.toJSONString());
    }

    /** Only the cloud-phone backend has states to give. */
    public void getHWStatus(HWCloudStatus status) {
    }

    /**
     * A JSON message {"type": n, ...} becomes a plugin message of type n carrying its other
     * fields as text; anything else is only logged.
     */
    public void analysisEvent(String payload) {
        try {
            JSONObject message = JSON.parseObject(payload);
            Bundle bundle = new Bundle();
            for (String key : message.keySet()) bundle.putString(key, message.getString(key));
            bundle.putInt("type", message.getIntValue("type"));
            sendMsg2Plugin(bundle);
        } catch (RuntimeException e) {
            LOG.CC("analysisEvent: not a message " + payload);
        }
    }

    public void close() {
        if (playTimer != null) playTimer.cancel();
        MQTTClient.getInstance().disconnect();
    }
}
