package com.privilin.hmcp.listeners;

/**
 * Result of a message sent to the cloud instance.
 */
public interface OnSendMessageListener {
    void result(boolean success, String mid);
}
