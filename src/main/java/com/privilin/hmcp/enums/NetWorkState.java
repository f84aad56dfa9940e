/*
 * Network state passed to onNetworkChanged: Wi-Fi, other network, or none.
 */
package com.privilin.hmcp.enums;

public enum NetWorkState {
    ISWIFI, NOTWIFI, NO_NETWORK
}
