/*
 * Description of one camera, passed in an array to VideoSink.SetCameraCapability.
 */
package com.ixtenor.libvhal.sdk.objects;

public class CameraInfo {
    public CameraFacing facing;
    public SensorOrientation sensorOrientation;
    public FrameResolution resolution;
    public VideoCodecType codecType;
    public int cameraId;
}
