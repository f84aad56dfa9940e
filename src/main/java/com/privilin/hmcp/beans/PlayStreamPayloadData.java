package com.privilin.hmcp.beans;

/**
 * Data of the server's play-stream and in-game operations: stream and input addresses, the
 * resolution, and the fields of the countdown, game-over, trace-route and pin-code operations.
 */
public class PlayStreamPayloadData {
    public String videoUrl;
    public String audioUrl;
    public String inputUrl;
    public String screenUrl;
    public ResolutionInfo resolutionInfo;
    public String encryption;
    public int supportLiving;
    public int ahead;
    public int countDown;
    public String formatter;
    public boolean finishByServer;
    public String finishTip;
    public long playingTime;
    public String tip;
    public String host;
    public int pingSize;
    public int pingTimes;
    public int traceTimes;
    public String masterId;
    public String pin;
}
