/*
 * Each packet holds one frame at 12 bits per pixel and is sent once per frame period.
 */
package com.ixtenor.libvhal.sdk.consumers;

import com.ixtenor.libvhal.sdk.VideoSink;

import java.io.InputStream;

public class VideoStreamConsumer extends StreamConsumerBase {
    public VideoStreamConsumer(InputStream inputStream, VideoSink sink, int width, int height, int fps) {
        // Example: 1280 × 720 × 3 / 2 = 1,382,400 bytes every 1000 / 30 = 33 ms; an fps of 0
        // throws ArithmeticException.
        super(inputStream, sink, width * height * 3 / 2, 1000 / fps);
    }
}
