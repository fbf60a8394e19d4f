/*
 * Walks one camera, one speaker and one microphone through the library from end to end, each SDK
 * object connecting to its own AndroidInstance. The instance side sends capability, open, data and
 * close messages, and the SDK answers through the Events queue. File-fed consumers stream video
 * and audio into the sinks until their done callbacks close them. report drains each instance
 * until the SDK hangs up, so it returns only after the matching consumer has finished.
 */
package com.ixtenor.libvhal.sdk;

import static com.ixtenor.libvhal.sdk.AndroidInstance.*;

import com.ixtenor.libvhal.sdk.consumers.*;
import com.ixtenor.libvhal.sdk.objects.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.*;

/**
 * What an app does with the library, against the Android-side stand-in; README.md tells more.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        InstanceManager manager = InstanceManager.getInstance();
        Events events = new Events();
        try (AndroidInstance camera = new AndroidInstance(true); AndroidInstance speaker = new AndroidInstance(false);
             AndroidInstance microphone = new AndroidInstance(false)) {
            VideoSink video = manager.NewVideoSink(camera.address(), events);
            CameraInfo info = new CameraInfo();
            info.facing = CameraFacing.FRONT_FACING;
            info.sensorOrientation = SensorOrientation.ORIENTATION_0;
            info.resolution = FrameResolution.k480p;
            info.codecType = VideoCodecType.kI420;
            // This goes out to the camera as a CAMERA_INFO message, which report later counts
            // along with the video packets.
            video.SetCameraCapability(new CameraInfo[] {info});
            camera.send(CAPABILITY, VideoCodecType.kH264.getValue(), FrameResolution.k720p.getValue(), 1);
            camera.send(OPEN);
            // Waits up to 5 s for each callback, and a missing one prints as null instead of
            // failing.
            System.out.println("camera callbacks " + events.next(2));
            CameraCapability capability = video.GetCameraCapability();
            System.out.println("capability " + capability.codecType + " " + capability.resolution);
            // The stream is 320x240 at 30 fps, and the fourth argument runs when it ends, closing
            // the sink so that report sees the hang-up.
            new VideoStreamConsumer(new FileInputStream(System.getProperty("video")), video, 320, 240, 30)
                    .BeginConsuming(0, null, null, video::close, null, null);

            // At 48000 Hz, 2 bytes and 2 channels, each 10 ms packet holds 1920 bytes.
            AudioSink audio = manager.NewAudioSink(speaker.address(), events);
            new AudioStreamConsumer(new FileInputStream(System.getProperty("audio")), audio, 48000, 2, 2, 10)
                    .BeginConsuming(0, null, null, audio::close, null, null);

            AudioSource source = manager.NewAudioSource(microphone.address(), events);
            byte[] pcm = Files.readAllBytes(Path.of(System.getProperty("audio")));
            microphone.send(OPEN, 48000, 480, 2, (int) AudioFormat.PCM_16_BIT.getValue());
            microphone.send(DATA, pcm);
            microphone.send(CLOSE);
            // Waiting for these callbacks makes sure the DATA message reached the source before
            // the read below.
            System.out.println("speaker and microphone callbacks " + events.next(4));
            ByteBuffer buffer = ByteBuffer.allocateDirect(pcm.length);
            source.ReadDataPacket(buffer, pcm.length);
            // The read fills the buffer from index 0 without moving its position, so equals
            // compares all pcm.length bytes.
            System.out.println("source read back the same bytes: " + buffer.equals(ByteBuffer.wrap(pcm)));
            report("camera", camera);
            report("speaker", speaker);
        }
    }

    /**
     * Prints what the instance received, once the SDK hangs up.
     */
    private static void report(String name, AndroidInstance instance) throws Exception {
        long messages = 0, bytes = 0;
        for (Message message; (message = instance.next()) != null; messages++) {
            bytes += message.payload().limit();
        }
        System.out.println(name + " received " + messages + " messages, " + bytes + " bytes");
    }
}
