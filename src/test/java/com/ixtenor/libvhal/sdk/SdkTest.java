/*
 * Checks each SDK entry point against an AndroidInstance at the other end of its socket. The
 * instance injects wire messages with send and reads what the SDK wrote with next, while the
 * Events queue records the callbacks in the order they arrive. The manager singleton is shared
 * across tests, but JUnit builds a new SdkTest for each test, so every test starts with an empty
 * Events queue. Several tests also close the instance and check that connecting to its address
 * again throws.
 */
package com.ixtenor.libvhal.sdk;

import static com.ixtenor.libvhal.sdk.AndroidInstance.*;
import static org.junit.Assert.*;

import com.ixtenor.libvhal.sdk.consumers.*;
import com.ixtenor.libvhal.sdk.objects.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final InstanceManager manager = InstanceManager.getInstance();
    private final Events events = new Events();

    @Test
    public void audioSink() throws Exception {
        try (AndroidInstance first = new AndroidInstance(false); AndroidInstance second = new AndroidInstance(false)) {
            // Connecting alone queues onServerUp, which is why it leads the callbacks expected
            // below.
            AudioSink sink = manager.NewAudioSink(first.address(), events);
            first.send(OPEN);
            first.send(CLOSE);
            assertEquals(List.of("onServerUp", "onOpen", "onClose"), events.next(3));
            // With a length of 3 only the first three bytes go out, and the call returns that
            // count.
            assertEquals(3, sink.SendDataPacket(new byte[] {1, 2, 3, 4}, 3));
            sink.SendDataPacket(new byte[] {5});
            sink.SendDataPacket(ByteBuffer.wrap(new byte[] {6, 7}));
            for (byte[] packet : new byte[][] {{1, 2, 3}, {5}, {6, 7}}) {
                // Message equality compares the payloads' remaining bytes, so each send must
                // arrive as its own DATA message holding exactly these bytes.
                assertEquals(new Message(DATA, ByteBuffer.wrap(packet)), first.next());
            }
            // A new sink closes the one before it.
            manager.NewAudioSink(second.address(), events);
            // A null result means the SDK closed its connection to first.
            assertNull(first.next());

            // Closing the listening socket makes the next connect to first's address fail, and
            // NewAudioSink reports that by throwing.
            first.close();
            assertEquals("Unable to initialize AudioSink", assertThrows(RuntimeException.class,
                    () -> manager.NewAudioSink(first.address(), events)).getMessage());
        }
    }

    @Test
    public void videoSink() throws Exception {
        try (AndroidInstance instance = new AndroidInstance(true)) {
            VideoSink sink = manager.NewVideoSink(instance.address(), events);
            assertNull(sink.GetCameraCapability());
            instance.send(CAPABILITY, VideoCodecType.kH265.getValue(), FrameResolution.k1080p.getValue(), 2);
            // Messages are handled in order, so once onNone has arrived, the CAPABILITY message
            // sent before it has been applied by the time the capability is read.
            instance.send(NONE);
            assertEquals(List.of("onServerUp", "onNone"), events.next(2));
            CameraCapability capability = sink.GetCameraCapability();
            assertEquals(List.of(VideoCodecType.kH265, FrameResolution.k1080p, 2),
                    List.of(capability.codecType, capability.resolution, capability.maxNumberOfCameras));

            CameraInfo[] cameras = {new CameraInfo(), new CameraInfo()};
            for (int i = 0; i < 2; i++) {
                cameras[i].cameraId = i + 3;
                // The index arithmetic gives the two cameras different values in every field, so a
                // mix-up between cameras or between fields would change the ints below.
                cameras[i].facing = CameraFacing.values()[i];
                cameras[i].sensorOrientation = SensorOrientation.values()[i + 1];
                cameras[i].resolution = FrameResolution.values()[1 - i];
                cameras[i].codecType = VideoCodecType.values()[i + 2];
            }
            assertTrue(sink.SetCameraCapability(cameras));
            // The payload holds five ints per camera in the order the loop sets the fields, so the
            // ids 3 and 4 begin each group.
            assertEquals(new Message(CAMERA_INFO, ints(3, 0, 90, 2, 4, 4, 1, 180, 1, 8)), instance.next());

            assertTrue(sink.IsConnected());
            instance.close();
            // The SDK notices the hang-up on its own, so this polls for up to 500 × 10 ms = 5 s.
            for (int i = 0; i < 500 && sink.IsConnected(); i++) {
                Thread.sleep(10);
            }
            assertFalse(sink.IsConnected());
            // Once disconnected, sending reports failure with a negative result instead of
            // throwing.
            assertTrue(sink.SendDataPacket(new byte[1]) < 0);
            assertEquals("Unable to initialize VideoSink", assertThrows(RuntimeException.class,
                    () -> manager.NewVideoSink(instance.address(), events)).getMessage());
        }
    }

    @Test
    public void audioSource() throws Exception {
        try (AndroidInstance instance = new AndroidInstance(false)) {
            AudioSource source = manager.NewAudioSource(instance.address(), events);
            // OPEN's ints are the sample rate, frame count, bytes per sample and format, which
            // onOpen passes on as the AudioSourceInfo checked below.
            instance.send(OPEN, 44100, 441, 4, (int) AudioFormat.IEC61937.getValue());
            instance.send(START_STREAM);
            instance.send(DATA, new byte[] {1, 2, 3});
            instance.send(DATA, new byte[] {4, 5});
            instance.send(STOP_STREAM);
            instance.send(CLOSE);
            assertEquals(List.of("onOpen", "onStartStream", "onData 3", "onData 2", "onStopStream", "onClose"),
                    events.next(6));
            AudioSourceInfo info = events.mSourceInfo;
            assertEquals(List.of(44100, 441, 4, AudioFormat.IEC61937),
                    List.of(info.sampleRate, info.frameCount, info.bytesPerSample, info.format));
            // Up to maxSize bytes, oldest first; the second read takes what is left.
            ByteBuffer buffer = ByteBuffer.allocateDirect(6);
            // The first read spans both DATA payloads: 1, 2 and 3, plus the 4 from the second.
            source.ReadDataPacket(buffer, 4);
            assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 0, 0}), buffer);
            source.ReadDataPacket(buffer, 4);
            // Only 5 was left, so it overwrites index 0. The 2, 3 and 4 from the earlier read stay
            // because the buffer isn't cleared and each read starts at index 0.
            assertEquals(ByteBuffer.wrap(new byte[] {5, 2, 3, 4, 0, 0}), buffer);

            instance.close();
            assertEquals("Unable to initialize AudioSource", assertThrows(RuntimeException.class,
                    () -> manager.NewAudioSource(instance.address(), events)).getMessage());
        }
    }

    @Test
    public void audioStreamConsumer() throws Exception {
        try (AndroidInstance instance = new AndroidInstance(false)) {
            AudioSink sink = manager.NewAudioSink(instance.address(), events);
            // Taking onServerUp first keeps it out of the packet and done events awaited below.
            assertEquals("onServerUp", events.next());
            byte[] audio = new byte[400];
            // The fixed seed makes the bytes repeatable, and 400 bytes split into packets of 160,
            // 160 and 80.
            new Random(1).nextBytes(audio);
            // 8000 Hz, 2 bytes, 1 channel, 10 ms: 160-byte packets, each taking 10 ms at least, and
            // whole though the stream's first read stops at 100 bytes.
            long start = System.nanoTime();
            new AudioStreamConsumer(new SequenceInputStream(new ByteArrayInputStream(audio, 0, 100),
                    new ByteArrayInputStream(audio, 100, 300)), sink, 8000, 2, 1, 10)
                    .BeginConsuming(0, events.on("packet"), null, events.on("done"), null, null);
            assertEquals(List.of("packet", "packet", "packet", "done"), events.next(4));
            // Three packets of at least 10 ms each must take longer than this 25 ms bound.
            assertTrue(System.nanoTime() - start > 25_000_000);
            for (int offset = 0; offset < audio.length; offset += 160) {
                // The last packet carries the remaining 80 bytes as they are, without padding to
                // 160.
                ByteBuffer packet = ByteBuffer.wrap(audio, offset, Math.min(160, audio.length - offset));
                assertEquals(new Message(DATA, packet), instance.next());
            }

            InputStream broken = InputStream.nullInputStream();
            broken.close();  // so readNBytes() throws
            new AudioStreamConsumer(broken, sink, 8000, 2, 1, 10)
                    .BeginConsuming(0, null, null, events.on("done"), null, events.on("exception"));
            // The failing read reports through the exception callback first, and done still
            // follows it.
            assertEquals(List.of("exception", "done"), events.next(2));
        }
    }

    @Test
    public void videoStreamConsumer() throws Exception {
        try (AndroidInstance instance = new AndroidInstance(true)) {
            VideoSink sink = manager.NewVideoSink(instance.address(), events);
            assertEquals("onServerUp", events.next());
            // 4x4 frames of 24 bytes at 100 fps, more than are sent before the cancels.
            VideoStreamConsumer consumer = new VideoStreamConsumer(
                    new ByteArrayInputStream(new byte[24 * 1000]), sink, 4, 4, 100);
            // Each packet callback adds a permit, so the permits count the packets sent.
            Semaphore packets = new Semaphore(0);
            Runnable begin = () -> consumer.BeginConsuming(0, packets::release, null, events.on("done"),
                    events.on("cancel"), null);
            begin.run();
            // Waits until at least one packet has gone out, and takes its permit.
            assertTrue(packets.tryAcquire(5, TimeUnit.SECONDS));
            // A start while the thread before it sleeps leaves the cancel to that thread.
            consumer.CancelConsuming();
            begin.run();
            assertEquals(List.of("cancel", "done"), events.next(2));
            consumer.CancelConsuming();
            assertEquals(List.of("cancel", "done"), events.next(2));
            // Closing the sink is what lets instance.next return null after the packets.
            sink.close();
            assertFalse(sink.IsConnected());
            // The packets left, and the one taken.
            for (int i = 0; i <= packets.availablePermits(); i++) {
                // Both threads have reported done, so the permit count stays fixed while this loop
                // reads, and every frame is 24 zero bytes.
                assertEquals(new Message(DATA, ByteBuffer.wrap(new byte[24])), instance.next());
            }
            // Nothing beyond the counted packets arrived before the hang-up, so each packet
            // callback matched exactly one DATA message.
            assertNull(instance.next());
        }
    }
}
