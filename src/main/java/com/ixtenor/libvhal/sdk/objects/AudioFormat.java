/*
 * Audio sample formats, each tied to a long code that getValue returns; UNKNOWN maps to 0.
 */
package com.ixtenor.libvhal.sdk.objects;

public enum AudioFormat {
    IEC61937(0x0D000000L),
    PCM_16_BIT(0x1L),
    PCM_8_BIT(0x2L),
    PCM_32_BIT(0x3L),
    PCM_8_24_BIT(0x4L),
    PCM_FLOAT(0x5L),
    PCM_24_BIT_PACKED(0x6L),
    UNKNOWN(0x0);

    private final long value;

    AudioFormat(final long newValue) {
        value = newValue;
    }

    public long getValue() { return value; }
}
