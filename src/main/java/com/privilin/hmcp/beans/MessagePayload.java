package com.privilin.hmcp.beans;

/**
 * Payload of a message the SDK sends to the app.
 */
public class MessagePayload {
    public String uid;
    public int code;
    public String description;

    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }
}
