/*
 * Sizes each packet to hold refreshIntervalMs of audio, and one packet is sent per interval.
 */
package com.ixtenor.libvhal.sdk.consumers;

import com.ixtenor.libvhal.sdk.AudioSink;

import java.io.InputStream;

public class AudioStreamConsumer extends StreamConsumerBase {
    public AudioStreamConsumer(InputStream inputStream, AudioSink sink, int samplingRate, int samplingDepth,
                               int channelCount, int refreshIntervalMs) {
        // Example: 48000 × 2 × 2 × 10 / 1000 = 1920 bytes every 10 ms; the product is formed in
        // int before the division, so it must stay below 2^31.
        super(inputStream, sink, samplingRate * samplingDepth * channelCount * refreshIntervalMs / 1000, refreshIntervalMs);
    }
}
