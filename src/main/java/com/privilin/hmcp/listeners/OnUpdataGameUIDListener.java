package com.privilin.hmcp.listeners;

/**
 * Result of updating the game user of a running session.
 */
public interface OnUpdataGameUIDListener {
    void success(boolean isResetWebsocket);

    void fail(String msg);
}
