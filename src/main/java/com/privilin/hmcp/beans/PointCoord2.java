package com.privilin.hmcp.beans;

/**
 * One step of a scripted multi-point press: where, how it is pressed (keyType) and how long it
 * lasts in milliseconds (runTime).
 */
public class PointCoord2 {
    public float x;
    public float y;
    public int keyType;
    public int runTime;
}
