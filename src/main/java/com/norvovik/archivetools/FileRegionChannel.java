/*
 * Gives a channel view of the bytes from offset to offset + size in a shared file channel, using
 * absolute reads so the file channel's own position never moves.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads a region of a file with its own position, so several regions of one channel can be read
 * in turn. Closing it leaves the file channel open.
 */
class FileRegionChannel implements ReadableByteChannel {

	private final FileChannel channel;
	private long position;
	private final long end;
	private boolean closed = false;

	FileRegionChannel(FileChannel channel, long offset, long size) {
		this.channel = channel;
		this.position = offset;
		this.end = offset + size;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		if (position >= end) {
			return -1;
		}
		// A slice lets the limit be cut to the region's end without touching dst's limit: with 10
		// bytes left in the region and 8192 free in dst, only 10 are read.
		ByteBuffer region = dst.slice();
		if (region.remaining() > end - position) {
			region.limit((int) (end - position));
		}
		int count = channel.read(region, position);
		if (count > 0) {
			position += count;
			// The slice has its own position, so dst is advanced by hand; a count of 0 changes
			// nothing.
			dst.position(dst.position() + count);
		}
		return count;
	}

	@Override
	public boolean isOpen() {
		return !closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
