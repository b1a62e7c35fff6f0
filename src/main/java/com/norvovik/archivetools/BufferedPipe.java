/*
 * Buffers one stream between a writer and a later reader: the sink appends and counts bytes,
 * getSource replays everything written from the start, and reset or close drops the data. The data
 * lives in a heap buffer that grows up to 1 MiB, then moves to the temporary file. Callers write
 * first, read afterwards, and close the pipe to remove the file.
 */
package com.norvovik.archivetools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Holds data written to its sink until it is read from its source. Up to a memory limit the data
 * stays in memory; beyond it the data goes to the temporary file, which is deleted on close.
 */
class BufferedPipe implements Closeable {

	/**
	 * 1 << 20 bytes, or 1 MiB, is the most the heap buffer may hold before the data spills to the
	 * temporary file.
	 */
	private static final int maxMemorySize = 1 << 20;

	private final File tempFile;
	private ByteBuffer memory;
	private FileChannel fileChannel;
	private long bytesWritten;
	private boolean readStarted;

	/** A sink whose position is the count written (7z packing measures its packed streams so). */
	private interface PositionTrackingSink extends WritableByteChannel, PositionTrackingChannel {
	}

	private final WritableByteChannel sink = new PositionTrackingSink() {

		@Override
		public int write(ByteBuffer src) throws IOException {
			int count = src.remaining();
			// Only a write that doesn't fit in the current buffer triggers growth or spilling;
			// once spilled, all later writes go to the file.
			if (fileChannel == null && count > memory.remaining()) {
				if (memory.position() + count <= maxMemorySize) {
					// Grows to the larger of the needed size and double the capacity, capped at 1
					// MiB: with capacity 1000, 900 used and 300 incoming, the new buffer holds
					// 2000 bytes.
					ByteBuffer larger = ByteBuffer.allocate((int) Math.min(maxMemorySize,
							Math.max(memory.position() + count, 2L * memory.capacity())));
					memory.flip();
					memory = larger.put(memory);
				} else {
					// Spilling first copies the buffer's contents into the file, so the file holds
					// the whole stream in order; the heap buffer is no longer read.
					fileChannel = new RandomAccessFile(tempFile, "rw").getChannel();
					memory.flip();
					while (memory.hasRemaining()) {
						fileChannel.write(memory);
					}
				}
			}
			if (fileChannel == null) {
				memory.put(src);
			} else {
				while (src.hasRemaining()) {
					fileChannel.write(src);
				}
			}
			bytesWritten += count;
			return count;
		}

		@Override
		public long getPosition() {
			return bytesWritten;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void close() {
		}
	};

	/**
	 * @param sizeHint
	 *            expected number of bytes, sizes the memory buffer
	 * @param tempFile
	 *            file that takes the data when it outgrows the memory buffer
	 */
	BufferedPipe(long sizeHint, File tempFile) {
		this.tempFile = tempFile;
		// A negative hint gives an empty buffer and a hint above 1 MiB is capped; the buffer grows
		// on the first write that doesn't fit.
		memory = ByteBuffer.allocate((int) Math.max(0, Math.min(sizeHint, maxMemorySize)));
	}

	WritableByteChannel getSink() {
		return sink;
	}

	/**
	 * Returns a channel reading all bytes written so far, from the start.
	 */
	ReadableByteChannel getSource() {
		readStarted = true;
		if (fileChannel == null) {
			return Channels.newChannel(new ByteArrayInputStream(memory.array(), 0,
					memory.position()));
		}
		// FileRegionChannel reads at absolute offsets, so the file channel's write position stays
		// at the end of the data.
		return new FileRegionChannel(fileChannel, 0, bytesWritten);
	}

	long getBytesWritten() {
		return bytesWritten;
	}

	boolean isReadStarted() {
		return readStarted;
	}

	/**
	 * Drops the data so the pipe can be written again.
	 */
	void reset() {
		// close deletes a spilled file; the heap buffer keeps its capacity, so the next round
		// starts in memory.
		close();
		memory.clear();
		bytesWritten = 0;
		readStarted = false;
	}

	@Override
	public void close() {
		if (fileChannel != null) {
			ArchiveFile.closeQuietly(fileChannel);
			fileChannel = null;
			tempFile.delete();
		}
	}
}
