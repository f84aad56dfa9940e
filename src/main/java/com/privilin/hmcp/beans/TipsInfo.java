package com.privilin.hmcp.beans;

/**
 * A tip text the server sends with its meta infos.
 */
public class TipsInfo {
    public String id;
    public String content;
}
