/*
 * Which way a camera faces, carried as an int code: 0 for back, 1 for front.
 */
package com.ixtenor.libvhal.sdk.objects;

public enum CameraFacing {
    BACK_FACING(0),
    FRONT_FACING(1);

    private final int value;

    CameraFacing(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
