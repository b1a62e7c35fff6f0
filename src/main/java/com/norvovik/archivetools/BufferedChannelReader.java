/*
 * Decodes 32-bit big-endian integers from a channel, refilling its buffer only when fewer than
 * four bytes are left and never requesting bytes beyond the given total.
 */
package com.norvovik.archivetools;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads big-endian values from a channel through a buffer, never past totalSize bytes.
 */
public class BufferedChannelReader {

	private final ReadableByteChannel channel;
	private final ByteBuffer buffer;
	private long bytesLeft;

	public BufferedChannelReader(ReadableByteChannel channel, int bufferSize, long totalSize) {
		this.channel = channel;
		this.buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.BIG_ENDIAN);
		this.bytesLeft = totalSize;
		// The buffer starts empty in read mode, so the first readInt fills it.
		buffer.flip();
	}

	public int readInt() throws IOException {
		if (buffer.remaining() < 4) {
			buffer.compact();
			// Caps the fill at bytesLeft: with 6 bytes left and an 8192-byte buffer, the limit
			// becomes position + 6, so the channel is not read past the total.
			if (buffer.remaining() > bytesLeft) {
				buffer.limit(buffer.position() + (int) bytesLeft);
			}
			while (buffer.position() < 4) {
				// Reaching that cap before four bytes are held counts as end of stream, the same
				// as the channel itself ending.
				int read = buffer.hasRemaining() ? channel.read(buffer) : -1;
				if (read == -1) {
					throw new EOFException("Unexpected end of stream");
				}
				bytesLeft -= read;
			}
			buffer.flip();
		}
		return buffer.getInt();
	}
}
