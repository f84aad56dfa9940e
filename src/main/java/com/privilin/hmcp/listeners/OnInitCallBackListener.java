/*
 * Initialization outcome: success, or failure carrying an error text.
 */
package com.privilin.hmcp.listeners;

/**
 * Result of HmcpManager.init.
 */
public interface OnInitCallBackListener {
    void success();

    void fail(String error);
}
