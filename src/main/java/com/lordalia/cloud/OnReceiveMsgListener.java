package com.lordalia.cloud;

/**
 * Text received on a TCP connection, given on the main thread.
 */
public interface OnReceiveMsgListener {
    void onReceiveMsg(String msg);
}
