/*
 * Plain data holder for the stream parameters given to IAudioSourceCallback.onOpen.
 */
package com.ixtenor.libvhal.sdk.objects;

public class AudioSourceInfo {
    public int sampleRate;
    public int frameCount;
    public int bytesPerSample;
    public AudioFormat format;
}
