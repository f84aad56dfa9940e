package com.privilin.hmcp.listeners;

/**
 * Results of starting and stopping a live broadcast.
 */
public interface OnLivingListener {
    void start(boolean success, String errorMessage);

    void stop(boolean success, String errorMessage);
}
