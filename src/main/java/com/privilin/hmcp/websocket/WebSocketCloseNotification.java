package com.privilin.hmcp.websocket;

/**
 * Why a socket closed.
 */
public enum WebSocketCloseNotification {
    /** Closed by this side. */
    NORMAL,
    /** Closed by the server. */
    SERVER_CLOSED,
    /** The connection failed or was lost. */
    CONNECTION_LOST
}
