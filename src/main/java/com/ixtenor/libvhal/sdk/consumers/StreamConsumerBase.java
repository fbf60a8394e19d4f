/*
 * Reads an InputStream in fixed-size packets and pushes each one to a SinkBase, pacing sends to
 * one per interval. ConsumePacket does one read and one send, and BeginConsuming repeats it on a
 * new thread, reporting progress through optional callbacks. CancelConsuming sets the flag of the
 * most recently started loop, which checks it once per packet. All reads go into one buffer shared
 * by every call.
 */
package com.ixtenor.libvhal.sdk.consumers;

import com.ixtenor.libvhal.sdk.SinkBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class StreamConsumerBase {
    protected final InputStream mInputStream;
    protected final SinkBase mSink;
    protected final int mPacketSize;
    protected final int mIntervalMs;
    private final byte[] mBuffer;
    /**
     * Replaced on each BeginConsuming call, so CancelConsuming reaches only the newest thread;
     * older threads keep their own token.
     */
    private volatile AtomicBoolean mCancellationToken = new AtomicBoolean(false);

    protected StreamConsumerBase(InputStream inputStream, SinkBase sink, int packetSize, int intervalMs) {
        mInputStream = inputStream;
        mSink = sink;
        mPacketSize = packetSize;
        mBuffer = new byte[mPacketSize];
        mIntervalMs = intervalMs;
    }

    public long ConsumePacket() throws IOException {
        // A short final read is still sent with its real size; a packet size of 0 reads nothing
        // and ends the loop at once.
        int actualSize = mInputStream.readNBytes(mBuffer, 0, mPacketSize);
        // readNBytes() returns 0 at end of stream. The value is passed back unchanged, which stops
        // the loop in BeginConsuming.
        if (actualSize <= 0) {
            return actualSize;
        }
        // Only a positive result from the sink keeps the loop in BeginConsuming running.
        return mSink.SendDataPacket(mBuffer, actualSize);
    }

    /**
     * Each call starts a new thread, and all callbacks run on it. Each thread has its own flag,
     * so a cancel requested before this call stops only the threads before it.
     */
    public void BeginConsuming(int threadPriority, Runnable onPacketConsumed, Runnable onStutter,
                               Runnable onDone, Runnable onCancel, Runnable onException) {
        AtomicBoolean cancellationToken = mCancellationToken = new AtomicBoolean(false);
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(threadPriority);
            try {
                long startTicks = System.currentTimeMillis();
                while (ConsumePacket() > 0) {
                    if (onPacketConsumed != null) {
                        onPacketConsumed.run();
                    }
                    // Example: with a 20 ms interval and 5 ms spent reading and sending, the
                    // thread sleeps 15 ms; at 20 ms or more it does not sleep and onStutter runs.
                    long diff = System.currentTimeMillis() - startTicks;
                    if (diff < mIntervalMs) {
                        Thread.sleep(mIntervalMs - diff);
                    } else {
                        if (onStutter != null) {
                            onStutter.run();
                        }
                    }
                    // Checked after the sleep, so a cancel can take up to one interval to act; the
                    // return still runs onDone in finally.
                    if (cancellationToken.get()) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                        return;
                    }
                    startTicks = System.currentTimeMillis();
                }
            } catch (IOException | InterruptedException e) {
                // An error ends the loop; onException runs first, then onDone.
                if (onException != null) {
                    onException.run();
                }
            } finally {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        thread.start();
    }

    public void CancelConsuming() {
        mCancellationToken.set(true);
    }
}
