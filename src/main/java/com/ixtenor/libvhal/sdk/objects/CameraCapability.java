/*
 * Plain data holder returned by VideoSink.GetCameraCapability, with a codec, a resolution and a
 * camera count limit.
 */
package com.ixtenor.libvhal.sdk.objects;

public class CameraCapability {
    public VideoCodecType codecType;
    public FrameResolution resolution;
    public int maxNumberOfCameras;
}
