/*
 * Handler passed to the native constructor of AudioSource, with a method for each event: open with
 * an AudioSourceInfo, close, stream start, stream stop, and data of a given size.
 */
package com.ixtenor.libvhal.sdk;

import com.ixtenor.libvhal.sdk.objects.AudioSourceInfo;

public interface IAudioSourceCallback {
    void onOpen(AudioSourceInfo sourceInfo);
    void onClose();
    void onStartStream();
    void onStopStream();
    void onData(long size);
}
