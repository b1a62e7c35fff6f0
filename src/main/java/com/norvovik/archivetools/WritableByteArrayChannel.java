package com.norvovik.archivetools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

/**
 * A {@link WritableByteChannel} which writes to an underlying byte array. The
 * resulting data may be retrieved as a byte array via the {@link #toByteArray()}
 * method. 
 */
public class WritableByteArrayChannel implements PositionTrackingChannel, WritableByteChannel
{

	private final ByteArrayOutputStream buffer;
	
	private boolean closed = false;
	
	/**
	 * Constructs a channel writing to the underlying byte array with the
	 * default capacity.
	 */
	public WritableByteArrayChannel()
	{
		buffer = new ByteArrayOutputStream();
	}

	/**
	 * Constructs a channel writing to the underlying byte array with the
	 * specified capacity.
	 * 
	 * @param capacity the initial capacity of the underlying buffer.
	 */
	public WritableByteArrayChannel(int capacity)
	{
		buffer = new ByteArrayOutputStream(capacity);
	}

	/**
	 * The source buffer must be backed by an accessible array, or array() throws. All remaining
	 * bytes are consumed, and its position advances by count. The cast to Buffer calls
	 * position(int) in a form that links on runtimes older than Java 9.
	 */
	@Override
	public int write(ByteBuffer src) throws ClosedChannelException
	{
		if (closed) throw new ClosedChannelException();
		final int count = src.remaining();
		final int offset = src.position();
		// arrayOffset() is added because a sliced buffer's position is relative to its own start
		// in the array.
		buffer.write(src.array(), src.arrayOffset() + offset, count);
		((Buffer) src).position(offset + count);
		return count;
	}

	/**
	 * Returns the contents of the underlying buffer as a byte array.
	 * 
	 * @return a copy of the contents of the underlying buffer
	 */
	public byte[] toByteArray()
	{
		return buffer.toByteArray();
	}
	
	/**
	 * The position equals the total number of bytes written so far.
	 */
	@Override
	public long getPosition() throws ClosedChannelException
	{
		if (!isOpen()) throw new ClosedChannelException();
		return buffer.size();
	}

	@Override
	public boolean isOpen()
	{
		return !closed;
	}

	@Override
	public void close() throws IOException
	{
		closed = true;
		buffer.close();
	}

}
