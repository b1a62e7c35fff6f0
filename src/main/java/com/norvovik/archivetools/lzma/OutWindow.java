/*
 * Decoders write their output through putByte, copyBlock and readFromChannel. Each of these
 * advances pos in the circular buffer and flushes to the channel whenever pos reaches the end.
 * streamPos marks how much of the buffer has already gone out, so a flush sends only the bytes
 * between streamPos and pos. The channel must be set before the first flush. reset rewinds both
 * positions but keeps the old bytes.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * The LZ dictionary: a circular buffer of the last decoded bytes, written out to the channel
 * whenever it fills up and on flush(). Distances count back from the last byte, which is 0.
 */
final class OutWindow {

	private final byte[] buffer;
	/**
	 * Next index to write; it wraps to 0 only inside flush, once the buffer is full.
	 */
	private int pos = 0;
	/**
	 * Start of the bytes not yet written to the channel; it is at most pos.
	 */
	private int streamPos = 0;
	private WritableByteChannel channel;

	OutWindow(final int size) {
		this.buffer = new byte[size];
	}

	int getSize() {
		return this.buffer.length;
	}

	void setChannel(final WritableByteChannel channel) {
		this.channel = channel;
	}

	boolean hasChannel() {
		return this.channel != null;
	}

	void reset() {
		this.pos = 0;
		this.streamPos = 0;
	}

	byte getByte(final int distance) {
		// A negative index wraps once; for example, size 8, pos 2 and distance 4 give 2 - 4 - 1 =
		// -3, which becomes 5.
		int index = this.pos - distance - 1;
		if (index < 0) {
			index += this.buffer.length;
		}
		return this.buffer[index];
	}

	void putByte(final byte b) throws IOException {
		this.buffer[this.pos++] = b;
		if (this.pos >= this.buffer.length) {
			flush();
		}
	}

	void copyBlock(final int distance, final int length) throws IOException {
		int index = this.pos - distance - 1;
		if (index < 0) {
			index += this.buffer.length;
		}
		// Bytes are copied one at a time so that a distance shorter than length repeats bytes
		// written in this same call; for example, distance 0 and length 3 write the last byte
		// three times.
		for (int i = length; i > 0; i--) {
			if (index >= this.buffer.length) {
				index = 0;
			}
			this.buffer[this.pos++] = this.buffer[index++];
			if (this.pos >= this.buffer.length) {
				flush();
			}
		}
	}

	void flush() throws IOException {
		final ByteBuffer data = ByteBuffer.wrap(this.buffer, this.streamPos, this.pos - this.streamPos);
		// Loops because a single channel write may take only part of the bytes.
		while (data.hasRemaining()) {
			this.channel.write(data);
		}
		// Only a full buffer wraps pos; after a flush in mid-buffer, writing continues right after
		// pos.
		if (this.pos >= this.buffer.length) {
			this.pos = 0;
		}
		this.streamPos = this.pos;
	}

	/**
	 * Puts size bytes read from the channel into the window as they are, e.g. for an uncompressed
	 * chunk.
	 */
	void readFromChannel(
			final ReadableByteChannel input,
			final int size,
			final DataTransferCallback dataTransferCallback)
			throws IOException {
		int remaining = size;
		while (remaining > 0) {
			// Never reads past the buffer's end, so each pass either fills the buffer, which flush
			// then wraps, or completes the request.
			final int count = Math.min(this.buffer.length - this.pos, remaining);
			ArchiveFile.readFully(input, ByteBuffer.wrap(this.buffer, this.pos, count));
			this.pos += count;
			remaining -= count;
			if (dataTransferCallback != null) {
				dataTransferCallback.onBytesTransferred(count);
			}
			flush();
		}
	}
}
