package com.privilin.hmcp.beans;

/**
 * Queue payload of server operation 1 and the wait operations.
 */
public class CommonPayload {
    public CommonPayloadData data;
}
