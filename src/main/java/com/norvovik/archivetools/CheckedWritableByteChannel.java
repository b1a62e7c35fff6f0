/*
 * Wraps a channel so that a checksum follows exactly the bytes the channel accepted, even when a
 * write takes only part of the buffer.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.zip.Checksum;

/**
 * Passes the data on to another channel and updates a checksum with the bytes written.
 */
class CheckedWritableByteChannel implements WritableByteChannel {

	private final WritableByteChannel channel;
	private final Checksum checksum;

	CheckedWritableByteChannel(WritableByteChannel channel, Checksum checksum) {
		this.channel = channel;
		this.checksum = checksum;
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		// A duplicate taken before writing remembers where the written bytes start, since the
		// write moves src's position.
		ByteBuffer written = src.duplicate();
		int count = channel.write(src);
		// Limits the checksum to the count actually written: if 100 bytes are offered and 60
		// accepted, only those 60 are added.
		written.limit(written.position() + count);
		// Heap buffers are read in place, offset by arrayOffset for slices; other buffers are
		// copied out first.
		if (written.hasArray()) {
			checksum.update(written.array(), written.arrayOffset() + written.position(), count);
		} else {
			byte[] bytes = new byte[count];
			written.get(bytes);
			checksum.update(bytes, 0, count);
		}
		return count;
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
