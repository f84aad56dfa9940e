package com.privilin.hmcp.beans;

/**
 * USB vendor and product id of a gamepad the SDK knows.
 */
public class GamePadId {
    public final int vendorId;
    public final int productId;

    public GamePadId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
