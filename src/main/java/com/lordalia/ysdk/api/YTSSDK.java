package com.lordalia.ysdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lordalia.analysis.handle.AnalysisHandler;
import com.lordalia.analysis.handle.UncaughtExceptionHandler;
import com.lordalia.pay.virtual.utils.LOG;

/**
 * The bridge between the stream screen and the container app that hosts it as a plugin.
 * Messages for the container go out as broadcasts ACTION_TO_CONTAINER with the message bundle as
 * extras; the container's messages come in as broadcasts ACTION_FROM_CONTAINER with the text in
 * "message", and go to the OnPluginMessageCallback. init also starts analytics and crash reports.
 */
public class YTSSDK {
    public static final String ACTION_TO_CONTAINER = "com.lordalia.ysdk.TO_CONTAINER";
    public static final String ACTION_FROM_CONTAINER = "com.lordalia.ysdk.FROM_CONTAINER";
    private static final YTSSDK INSTANCE = new YTSSDK();

    private Context context;
    private OnPluginMessageCallback callback;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            LOG.CC("message from container: " + message);
            if (callback != null) callback.onPluginMessage(message);
        }
    };

    public static YTSSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (this.context != null) return;
        this.context = context.getApplicationContext();
        AnalysisHandler.getInstance(this.context).init();
        UncaughtExceptionHandler.getInstance(this.context).init();
        this.context.registerReceiver(receiver, new IntentFilter(ACTION_FROM_CONTAINER), Context.RECEIVER_EXPORTED);
    }

    public void setOnPluginMessageCallback(OnPluginMessageCallback callback) {
        this.callback = callback;
    }

    public void sendMessage(Bundle message) {
        LOG.CC("message to container: " + message);
        if (context != null) context.sendBroadcast(new Intent(ACTION_TO_CONTAINER).putExtras(message));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.CC("onActivityResult " + requestCode + " " + resultCode);
    }
}
