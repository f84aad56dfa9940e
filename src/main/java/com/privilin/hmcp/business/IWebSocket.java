package com.privilin.hmcp.business;

/**
 * The sockets of a play session: access (server messages), instance (input) and the instance's
 * screen server.
 */
public interface IWebSocket {
    void connect2Instance(String url, WebSocketManager.SimpleInstanceConnectionHandler handler);

    void connect2InstanceWsServer(String url, WebSocketManager.SimpleInstanceConnectionHandler handler);

    boolean isConnect(WebSocketManager.WebSocketType type);

    boolean sendTextMessage(WebSocketManager.WebSocketType type, String text);

    /** updateTimestamp false leaves the last user operation time as it is. */
    boolean sendTextMessage(WebSocketManager.WebSocketType type, String text, boolean updateTimestamp);

    void disconnect();

    void disconnect2Instance();

    long getLastUserOperationTimestamp();
}
