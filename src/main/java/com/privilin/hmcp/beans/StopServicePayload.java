package com.privilin.hmcp.beans;

/**
 * Payload of a server stop notice.
 */
public class StopServicePayload {
    public StopServicePayloadData data;
}
