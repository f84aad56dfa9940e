package com.privilin.hmcp.beans;

/**
 * Payload of a server maintenance notice.
 */
public class PauseServicePayload {
    public PauseServicePayloadData data;
}
