package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.ContronResult;

/**
 * Gets the answer of the server to a control request.
 */
public interface OnGetContronResultListener {
    void getContronResult(ContronResult contronResult);
}
