/*
 * Sensor rotation, whose int code equals the degree count in its name: 0, 90, 180 or 270.
 */
package com.ixtenor.libvhal.sdk.objects;

public enum SensorOrientation {
    ORIENTATION_0(0),
    ORIENTATION_90(90),
    ORIENTATION_180(180),
    ORIENTATION_270(270);

    private final int value;

    SensorOrientation(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
