package com.privilin.hmcp.beans;

import com.privilin.hmcp.business.WebSocketManager;

/**
 * State of the running play, summed up as a status code for reports: one digit each for stream
 * address received, access socket up and input socket up (e.g. "111" all well).
 */
public class CloudPlayInfo {
    public boolean isGetStreamUrlSuccess;
    public String reportStatusCode = "";
    private WebSocketManager webSocketManager;

    public void setWebSocketManager(WebSocketManager webSocketManager) {
        this.webSocketManager = webSocketManager;
    }

    /** Whether the access socket is up, so heartbeats can be answered. */
    public boolean isPingPongNormal() {
        return webSocketManager != null && webSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS);
    }

    public String toStatusCode() {
        boolean input = webSocketManager != null && webSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE);
        reportStatusCode = (isGetStreamUrlSuccess ? "1" : "0") + (isPingPongNormal() ? "1" : "0") + (input ? "1" : "0");
        return reportStatusCode;
    }

    public void reset() {
        isGetStreamUrlSuccess = false;
        reportStatusCode = "";
    }
}
