/*
 * Base for sinks that take byte packets; both convenience overloads end in the abstract (array,
 * size) form.
 */
package com.ixtenor.libvhal.sdk;

import java.nio.ByteBuffer;

public abstract class SinkBase implements AutoCloseable {
    public abstract long SendDataPacket(byte[] data, int size);

    public long SendDataPacket(byte[] data) {
        return SendDataPacket(data, data.length);
    }

    public long SendDataPacket(ByteBuffer data) {
        // Sends the whole backing array, whatever the buffer's position and limit; a buffer
        // without an accessible array throws instead.
        return SendDataPacket(data.array());
    }
}
