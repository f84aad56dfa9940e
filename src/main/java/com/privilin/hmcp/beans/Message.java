package com.privilin.hmcp.beans;

/**
 * Message exchanged with the cloud-play server and the app: type 2 comes from the server, 4 goes to the app.
 */
public class Message {
    public int type;
    public int ack;
    public String mid;
    public String cid;
    public String uid;
    public String from;
    public String payload;

    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }
}
