package com.privilin.hmcp.beans;

/**
 * When the service stops.
 */
public class StopServicePayloadData {
    public String endTimeText;
}
