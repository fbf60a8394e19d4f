/*
 * Video codec types, each a distinct single bit (1, 2, 4, 8), so codes can be combined into one
 * int mask.
 */
package com.ixtenor.libvhal.sdk.objects;

public enum VideoCodecType {
    kH264(1 << 0),
    kH265(1 << 1),
    kI420(1 << 2),
    kAV1(1 << 3);

    private final int value;

    VideoCodecType(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
