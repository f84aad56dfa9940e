package com.privilin.hmcp.beans;

/**
 * A game's fixed gamepad layout: the screen point of each button, of both sticks and of the
 * direction pad, and the key code of the function button.
 */
public class ButtonMappings {
    public PointCoord buttonA;
    public PointCoord buttonB;
    public PointCoord buttonX;
    public PointCoord buttonY;
    public PointCoord buttonUp;
    public PointCoord buttonDown;
    public PointCoord buttonLeft;
    public PointCoord buttonRight;
    public PointCoord buttonL1;
    public PointCoord buttonL2;
    public PointCoord buttonR1;
    public PointCoord buttonR2;
    public PointCoord trackBallL;
    public PointCoord trackBallR;
    public PointCoord buttonDirection;
    public PointCoord buttonCenter;
    public PointCoord buttonNum0;
    public PointCoord buttonNum1;
    public PointCoord buttonNum2;
    public PointCoord buttonNum3;
    public PointCoord buttonNum4;
    public PointCoord buttonNum5;
    public PointCoord buttonNum6;
    public PointCoord buttonNum7;
    public PointCoord buttonNum8;
    public PointCoord buttonNum9;
    public int buttonFn;
}
