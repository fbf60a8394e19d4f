/*
 * Handler that AudioSink and VideoSink pass to their native constructors, with four event methods
 * that take no arguments.
 */
package com.ixtenor.libvhal.sdk;

public interface IMediaCallback {
    void onOpen();
    void onClose();
    void onServerUp();
    void onNone();
}
