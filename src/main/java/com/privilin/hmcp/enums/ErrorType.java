/*
 * Kind of failure passed to HmcpPlayerListener.onError: network, server or play.
 */
package com.privilin.hmcp.enums;

public enum ErrorType {
    NETWORK_ERROR, SERVER_ERROR, PLAY_ERROR
}
