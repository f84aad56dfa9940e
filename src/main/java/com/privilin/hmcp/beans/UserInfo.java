package com.privilin.hmcp.beans;

/**
 * The player the session is for.
 */
public class UserInfo {
    public String userId;
    public String userToken;
}
