/*
 * Wraps a native video sink reached through a Unix socket path string. It takes byte packets
 * through the SinkBase overloads and also handles camera setup: SetCameraCapability sends a
 * CameraInfo array, GetCameraCapability returns a CameraCapability, and IsConnected asks the
 * native side for its link state. Construction throws when the native constructor returns handle
 * 0, and close frees the native object once, also when run from finalize.
 */
package com.ixtenor.libvhal.sdk;

import com.ixtenor.libvhal.sdk.objects.CameraCapability;
import com.ixtenor.libvhal.sdk.objects.CameraInfo;

public class VideoSink extends SinkBase {
    private long mVideoSinkJniHandle;

    private static native long constructVideoSinkJni(String unixSocketStr, IMediaCallback callback);
    private static native void destructVideoSinkJni(long handle);
    private static native long sendDataPacket(long handle, byte[] buf, int size);

    private static native boolean setCameraCapability(long handle, CameraInfo[] cameras);
    private static native CameraCapability getCameraCapability(long handle);

    private static native boolean isConnected(long handle);

    /**
     * This constructor has no throws clause, unlike the other wrappers, but RuntimeException is
     * unchecked, so a zero handle still ends construction with that exception.
     */
    VideoSink(String unixSocketStr, IMediaCallback callback) {
        mVideoSinkJniHandle = constructVideoSinkJni(unixSocketStr, callback);
        if (mVideoSinkJniHandle == 0) {
            throw new RuntimeException("Unable to initialize VideoSink");
        }
    }

    public boolean IsConnected() {
        return isConnected(mVideoSinkJniHandle);
    }

    public boolean SetCameraCapability(CameraInfo[] cameras) {
        return setCameraCapability(mVideoSinkJniHandle, cameras);
    }

    public CameraCapability GetCameraCapability() {
        return getCameraCapability(mVideoSinkJniHandle);
    }

    @Override
    public synchronized long SendDataPacket(byte[] data, int size) {
        return sendDataPacket(mVideoSinkJniHandle, data, size);
    }

    @Override
    public synchronized void close() {
        if (mVideoSinkJniHandle == 0)
            return;
        destructVideoSinkJni(mVideoSinkJniHandle);
        mVideoSinkJniHandle = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
