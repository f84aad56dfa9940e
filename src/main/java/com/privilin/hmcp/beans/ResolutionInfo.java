package com.privilin.hmcp.beans;

/**
 * One stream resolution offered by the cloud-play server.
 */
public class ResolutionInfo {
    public String id;
    public String name;
    public String resolution;
    public String peakBitRate;
    public String bitRate;
    public String defaultChoice;

    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }
}
