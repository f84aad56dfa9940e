/*
 * Origin of an app message; MessageManager sends its name as from.
 */
package com.privilin.hmcp.enums;

public enum MessageType {
    PAY_TYPE, GAME_TYPE
}
