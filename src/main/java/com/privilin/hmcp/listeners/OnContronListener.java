package com.privilin.hmcp.listeners;

/**
 * Results of a control (pin-code) request and the loss of control.
 */
public interface OnContronListener {
    void contronResult(boolean result, String message);

    void pinCodeResult(boolean success, String masterId, String pinCode, String errorMessage);

    void contronLost();
}
