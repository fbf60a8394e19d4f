/*
 * Frame resolutions, each a distinct single bit (1, 2, 4, 8), so several can be combined into one
 * int mask.
 */
package com.ixtenor.libvhal.sdk.objects;

public enum FrameResolution {
    k480p(1 << 0),
    k720p(1 << 1),
    k1080p(1 << 2),
    k1080p_t1(1 << 3);

    private final int value;

    FrameResolution(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
