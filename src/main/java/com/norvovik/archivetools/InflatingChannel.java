/*
 * Reads raw deflate data from a file channel, bounded by a packed-size count, and returns it
 * inflated, optionally feeding the output to a checksum. The inflater runs without a zlib wrapper
 * because the gzip header and trailer are parsed by the caller.
 */
package com.norvovik.archivetools;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.zip.Checksum;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class InflatingChannel implements ReadableByteChannel {

	private final FileChannel channel;
	private final Checksum checksum;
	private final Inflater inflater = new Inflater(true);
	private final ByteBuffer inputBuffer = ByteBuffer.allocate(8192);
	private boolean closed = false;
	private long remaining;

	InflatingChannel(FileChannel channel, long packedSize, Checksum checksum) {
		this.channel = channel;
		// The extra one counts the dummy zero byte that a nowrap Inflater needs after the real
		// input.
		remaining = packedSize + 1;
		this.checksum = checksum;
	}

	@Override
	public int read(ByteBuffer dest) throws IOException {

		if (closed) {
			throw new ClosedChannelException();
		}

		int bytesRead = -1;

		if (!inflater.finished()) {

			bytesRead = 0;

			// dest must be array-backed; array() fails for direct or read-only buffers.
			byte[] heapBytes = dest.array();
			int startPosition = dest.position();

			while (dest.hasRemaining() && !inflater.finished()) {

				if (inflater.needsInput()) {

					// All input is used up, but the deflate stream has shown no end yet.
					if (remaining <= 0) {
						throw new EOFException("No more compressed data is in the stream, " +
								"but no indication of the data end was found");
					}

					((Buffer)inputBuffer).clear();
					if (remaining < inputBuffer.remaining()) {
						((Buffer)inputBuffer).limit((int)remaining);
					}

					final boolean endOfData;
					// True when the rest of the data fits this chunk: one byte fewer is read from
					// the file and a zero byte is appended. With 100 packed bytes, remaining is
					// 101, 100 bytes are read plus the dummy, and remaining drops to 0.
					endOfData = inputBuffer.remaining() == remaining;
					if (endOfData) {
						((Buffer)inputBuffer).limit(inputBuffer.limit() - 1);
					}

					ArchiveFile.readFully(channel, inputBuffer);

					if (endOfData) {
						((Buffer)inputBuffer).position(inputBuffer.limit()).limit(inputBuffer.limit() + 1);
						inputBuffer.put((byte)0);
						((Buffer)inputBuffer).position(0);
					}

					remaining -= inputBuffer.remaining();
					inflater.setInput(inputBuffer.array(), 0, inputBuffer.remaining());
				}

				try {
					final int bytesInflated = inflater.inflate(heapBytes,
							dest.arrayOffset() + dest.position(), dest.remaining());
					((Buffer)dest).position(dest.position() + bytesInflated);
					bytesRead += bytesInflated;
				} catch (DataFormatException e) {
					throw new InvalidDeflateDataException("Invalid DEFLATE data",
							inflater.getTotalOut(), e);
				}
			}

			// Only the bytes produced by this call are added.
			if (checksum != null) {
				checksum.update(heapBytes, dest.arrayOffset() + startPosition,
						dest.position() - startPosition);
			}
		}

		// -1 once the inflater has finished, otherwise the bytes inflated by this call.
		return bytesRead;
	}

	@Override
	public boolean isOpen() {
		return !closed;
	}

	@Override
	public void close() {
		// Only marks this channel closed; the underlying file channel stays open.
		closed = true;
	}
}
