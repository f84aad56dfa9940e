/*
 * The two screen orientations a session can use: landscape or portrait.
 */
package com.privilin.hmcp.enums;

public enum ScreenOrientation {
    LANDSCAPE, PORTRAIT
}
