package com.privilin.hmcp.beans;

import java.util.List;

/**
 * A screen point a key or stick is mapped to, in fractions of the view: x and y the centre, rx and
 * ry the stick's reach, sp the right stick's move speed, oX and oY the origin a moving point
 * returns to, keyCode the key it stands for, toKeyCode the key it is sent as, isFn whether it is
 * a function-key combination and pointList the points of a scripted multi-point press.
 */
public class PointCoord {
    public float x;
    public float y;
    public float rx;
    public float ry;
    public float sp;
    public float oX;
    public float oY;
    public int keyCode;
    public int toKeyCode;
    public boolean isFn;
    public List<PointCoord2> pointList;
}
