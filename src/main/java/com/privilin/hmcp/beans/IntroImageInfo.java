package com.privilin.hmcp.beans;

/**
 * A loading image the server sends with its meta infos.
 */
public class IntroImageInfo {
    public String url;
    public int showTime;
}
