package com.privilin.hmcp.beans;

/**
 * When the maintenance starts.
 */
public class PauseServicePayloadData {
    public String timeStr;
}
