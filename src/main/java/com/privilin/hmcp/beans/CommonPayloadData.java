package com.privilin.hmcp.beans;

/**
 * Queue position, estimated wait and the queues themselves.
 */
public class CommonPayloadData {
    public int index;
    public String timeStr;
    public java.util.List<Object> queues;
}
