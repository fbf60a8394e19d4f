/*
 * Wraps a native audio sink built from a TCP address string and an IMediaCallback, and forwards
 * byte packets to it through the SendDataPacket overloads from SinkBase. A handle of 0 means the
 * sink was closed, and close and finalize release the native object at most once.
 */
package com.ixtenor.libvhal.sdk;

public class AudioSink extends SinkBase {
    private long mAudioSinkJniHandle;

    private static native long constructAudioSinkJni(String tcpAddressStr, IMediaCallback callback);
    private static native void destructAudioSinkJni(long handle);
    private static native long sendDataPacket(long handle, byte[] buffer, int size);

    AudioSink(String tcpAddressStr, IMediaCallback callback) throws RuntimeException {
        mAudioSinkJniHandle = constructAudioSinkJni(tcpAddressStr, callback);
        // The native constructor signals failure by returning 0, so no AudioSink object is ever
        // handed out with a zero handle.
        if (mAudioSinkJniHandle == 0) {
            throw new RuntimeException("Unable to initialize AudioSink");
        }
    }

    @Override
    public synchronized long SendDataPacket(byte[] data, int size) {
        return sendDataPacket(mAudioSinkJniHandle, data, size);
    }

    @Override
    public synchronized void close() {
        if (mAudioSinkJniHandle == 0)
            return;
        destructAudioSinkJni(mAudioSinkJniHandle);
        mAudioSinkJniHandle = 0;
    }

    @Override
    protected synchronized void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
