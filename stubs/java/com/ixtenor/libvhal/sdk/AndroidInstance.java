package com.ixtenor.libvhal.sdk;

import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/**
 * Stand-in for the Android instance whose camera and audio endpoints the SDK feeds; the instance
 * isn't rebuilt. It listens on a loopback TCP port or a Unix socket in target/, takes the SDK's one
 * connection on first use, and speaks the wire that vhal_client.h describes.
 */
public class AndroidInstance implements AutoCloseable {
    public static final int NONE = 0, OPEN = 1, CLOSE = 2, START_STREAM = 3, STOP_STREAM = 4,
            DATA = 5, CAPABILITY = 6, CAMERA_INFO = 7;

    public record Message(int command, ByteBuffer payload) {}

    private final ServerSocketChannel mServer;
    private final String mAddress;
    private SocketChannel mChannel;

    public AndroidInstance(boolean unixSocket) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Path path = Path.of("target", "vhal-" + System.nanoTime());
        mServer = unixSocket
                ? ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
                : ServerSocketChannel.open().bind(new InetSocketAddress(loopback, 0));
        mAddress = unixSocket ? path.toString()
                : loopback.getHostAddress() + ":" + mServer.socket().getLocalPort();
    }

    public String address() {
        return mAddress;
    }

    public static ByteBuffer ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.flip();
    }

    public void send(int command, int... values) throws IOException {
        send(command, ints(values).array());
    }

    public void send(int command, byte[] payload) throws IOException {
        channel().write(new ByteBuffer[] {ints(command, payload.length), ByteBuffer.wrap(payload)});
    }

    /**
     * Waits for the next message that the SDK sent; null once it hung up.
     */
    public Message next() throws IOException {
        ByteBuffer header = read(8);
        return header == null ? null : new Message(header.getInt(), read(header.getInt()));
    }

    private ByteBuffer read(int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel().read(buffer) < 0) {
                return null;
            }
        }
        return buffer.flip();
    }

    private SocketChannel channel() throws IOException {
        if (mChannel == null) {
            mChannel = mServer.accept();
        }
        return mChannel;
    }

    @Override
    public void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
        mServer.close();
    }
}
