/*
 * Exposes the remaining bytes of an array-backed ByteBuffer as a readable channel, so byte data
 * can be read through channel APIs.
 */
package com.norvovik.archivetools.rar;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

public class ReadableByteArrayChannel implements ReadableByteChannel {

    private final ByteBuffer buffer;
    private boolean closed = false;

    public ReadableByteArrayChannel(ByteBuffer buffer) {
        // The duplicate has its own position and limit, so reads never move the caller's buffer,
        // though both share the same content.
        this.buffer = buffer.duplicate();
    }

    public int getPosition() {
        return buffer.position();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isOpen() {
        return closed == false;
    }

    @Override
    public int read(ByteBuffer dst) throws ClosedChannelException {
        if (closed) {
            throw new ClosedChannelException();
        }

        int sourceRemaining = buffer.remaining();
        if (sourceRemaining == 0) {
            return -1;
        }
        int targetRemaining = dst.remaining();
        // Copies as much as both sides allow: with 10 bytes left and room for 4, it reads 4 and
        // leaves 6 for later calls.
        int readLength = sourceRemaining <= targetRemaining ? sourceRemaining
                : targetRemaining;

        int oldPosition = buffer.position();
        dst.put(buffer.array(), buffer.arrayOffset() + oldPosition, readLength);
        ((Buffer) buffer).position(oldPosition + readLength);
        return readLength;
    }
}
