/*
 * Gathers every byte written to it in an in-memory ByteArrayOutputStream, so channel-based writers
 * can produce a byte array that is read back with getBytes.
 */
package com.norvovik.archivetools.rar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

public class WritableByteArrayChannel implements WritableByteChannel {

    private final ByteArrayOutputStream stream;
    private boolean closed = false;

    public WritableByteArrayChannel() {
        this.stream = new ByteArrayOutputStream();
    }

    public WritableByteArrayChannel(int initialCapacity) {
        this.stream = new ByteArrayOutputStream(initialCapacity);
    }

    public byte[] getBytes() {
        // Returns a new copy of everything written so far; later writes do not change it, and it
        // still works after close.
        return stream.toByteArray();
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        stream.close();
    }

    @Override
    public boolean isOpen() {
        return closed == false;
    }

    @Override
    public int write(ByteBuffer src) throws ClosedChannelException {
        if (closed) {
            throw new ClosedChannelException();
        }

        // Always consumes the whole remaining range: with position 3 and limit 10 it writes 7
        // bytes and leaves the position at 10. src must have a backing array.
        int writeLength = src.remaining();
        int oldPosition = src.position();
        stream.write(src.array(), src.arrayOffset() + oldPosition, writeLength);
        ((Buffer) src).position(oldPosition + writeLength);
        return writeLength;
    }
}
