/*
 * Process-wide factory that loads the two native libraries once and keeps at most one current
 * AudioSink, VideoSink and AudioSource. Each New* call holds that kind's own lock while it closes
 * the current instance and builds a replacement. The matching Get* call returns whatever is
 * current, or null before the first successful New*. The three kinds use separate locks, so work
 * on one kind does not wait on another.
 */
package com.ixtenor.libvhal.sdk;

public class InstanceManager {

    /**
     * Holder idiom: the JVM initializes this class, and so loads the libraries, only on the first
     * getInstance call, and only once.
     */
    private static class InstanceContainer {
        private static final InstanceManager INSTANCE = new InstanceManager();
    }

    private InstanceManager() {
        System.loadLibrary("vhal-client");
        System.loadLibrary("vhal-sdk");
    }

    public static InstanceManager getInstance() {
        return InstanceContainer.INSTANCE;
    }

    private final Object audioSinkInstanceLock = new Object();
    private AudioSink audioSinkInstance = null;

    private final Object videoSinkInstanceLock = new Object();
    private VideoSink videoSinkInstance = null;

    private final Object audioSourceInstanceLock = new Object();
    private AudioSource audioSourceInstance = null;

    public AudioSink NewAudioSink(String tcpAddressStr, IMediaCallback callback) throws RuntimeException{
        synchronized (audioSinkInstanceLock) {
            if (audioSinkInstance != null) {
                // The old instance is closed before the new one is built, so if the constructor
                // throws, the field still refers to the closed instance and Get* returns it.
                audioSinkInstance.close();
            }
            audioSinkInstance = new AudioSink(tcpAddressStr, callback);
            return audioSinkInstance;
        }
    }

    public AudioSink GetAudioSink() {
        synchronized (audioSinkInstanceLock) {
            return audioSinkInstance;
        }
    }

    public VideoSink NewVideoSink(String unixSocketStr, IMediaCallback callback) throws RuntimeException{
        synchronized (videoSinkInstanceLock) {
            if (videoSinkInstance != null) {
                videoSinkInstance.close();
            }
            videoSinkInstance = new VideoSink(unixSocketStr, callback);
            return videoSinkInstance;
        }
    }

    public VideoSink GetVideoSink() {
        synchronized (videoSinkInstanceLock) {
            return videoSinkInstance;
        }
    }

    public AudioSource NewAudioSource(String tcpAddressStr, IAudioSourceCallback callback) throws RuntimeException{
        synchronized (audioSourceInstanceLock) {
            if (audioSourceInstance != null) {
                audioSourceInstance.close();
            }
            audioSourceInstance = new AudioSource(tcpAddressStr, callback);
            return audioSourceInstance;
        }
    }

    public AudioSource GetAudioSource() {
        synchronized (audioSourceInstanceLock) {
            return audioSourceInstance;
        }
    }
}
