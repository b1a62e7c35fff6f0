package com.norvovik.archivetools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * Implementation of {@link ReadableByteChannel} that reads from a byte buffer
 * backed by an array.
 */
public class ReadableByteArrayChannel implements PositionTrackingChannel,
        ReadableByteChannel
{
    private final ByteBuffer buffer;

    private boolean closed = false;

    public ReadableByteArrayChannel(ByteBuffer bb)
    {
        // Duplicate keeps a separate position and limit, so reads never move the caller's buffer.
        // The contents stay shared.
        buffer = bb.duplicate();
    }

    @Override
    public int read(ByteBuffer dst) throws ClosedChannelException
    {
        if (closed)
        {
            throw new ClosedChannelException();
        }

        // Copies what both buffers allow. For example, 10 bytes left and 4 free in dst copies 4.
        // When the source is exhausted this returns -1.
        if (!buffer.hasRemaining())
        {
            return -1;
        }
        int readSize = Math.min(buffer.remaining(), dst.remaining());
        int curPos = buffer.position();
        // The buffer must be array-backed, otherwise array() throws.
        dst.put(buffer.array(), buffer.arrayOffset() + curPos, readSize);
        ((Buffer) buffer).position(curPos + readSize);
        return readSize;
    }

    @Override
    public long getPosition() throws ClosedChannelException
    {
        if (!isOpen())
        {
            throw new ClosedChannelException();
        }

        return buffer.position();
    }

    @Override
    public boolean isOpen()
    {
        return !closed;
    }

    @Override
    public void close()
    {
        closed = true;
    }
}
