/*
 * Wraps a native audio source built from a TCP address string and an IAudioSourceCallback; callers
 * pull data by passing a ByteBuffer and a maximum size to ReadDataPacket. The handle is 0 only
 * after close, which frees the native object once and also runs from finalize.
 */
package com.ixtenor.libvhal.sdk;

import java.nio.ByteBuffer;

public class AudioSource implements AutoCloseable {
    private long mAudioSourceJniHandle;

    private static native long constructAudioSourceJni(String tcpAddressStr,
            IAudioSourceCallback callback);
    private static native void destructAudioSourceJni(long handle);
    private static native void readDataPacket(long handle, ByteBuffer buffer, long size);

    AudioSource(String tcpAddressStr, IAudioSourceCallback callback) throws RuntimeException {
        mAudioSourceJniHandle = constructAudioSourceJni(tcpAddressStr, callback);
        if (mAudioSourceJniHandle == 0) {
            throw new RuntimeException("Unable to initialize AudioSource");
        }
    }

    public void ReadDataPacket(ByteBuffer buffer, long maxSize) {
        // The buffer and limit go straight to native code, and nothing here checks maxSize against
        // the buffer's capacity.
        readDataPacket(mAudioSourceJniHandle, buffer, maxSize);
    }

    @Override
    public synchronized void close() {
        if (mAudioSourceJniHandle == 0)
            return;
        destructAudioSourceJni(mAudioSourceJniHandle);
        mAudioSourceJniHandle = 0;
    }

    @Override
    protected synchronized void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
