/*
 * Compresses a stream of known length as it is written: each write passes the bytes to the
 * checksum and the deflater and sends any output to the target at once. Reaching the announced
 * size flushes the final block and frees the deflater, so the target holds a complete stream
 * without a close call.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.zip.Checksum;
import java.util.zip.Deflater;

/**
 * Writes raw DEFLATE data (no zlib wrapper) of the bytes written to it into another channel, and
 * updates a checksum with the uncompressed bytes. The stream is finished as soon as the announced
 * input size has been written, so it needs no closing.
 */
class DeflatingChannel implements WritableByteChannel {

	private final WritableByteChannel channel;
	private final Checksum checksum;
	private final Deflater deflater;
	private final byte[] output = new byte[8192];
	private long remaining;

	DeflatingChannel(WritableByteChannel channel, long inputSize, int level, Checksum checksum)
			throws IOException {
		this.channel = channel;
		this.checksum = checksum;
		deflater = new Deflater(level, true);
		remaining = inputSize;
		// With an input size of zero or less, an empty stream is written right away.
		if (remaining <= 0) {
			finish();
		}
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		int count = src.remaining();
		byte[] input = new byte[count];
		src.get(input);
		checksum.update(input, 0, count);
		deflater.setInput(input);
		// Keeps deflating until the deflater has consumed all of this input, so no input is held
		// between writes.
		while (!deflater.needsInput()) {
			writeOutput(deflater.deflate(output));
		}
		remaining -= count;
		if (remaining <= 0) {
			finish();
		}
		return count;
	}

	private void finish() throws IOException {
		deflater.finish();
		while (!deflater.finished()) {
			writeOutput(deflater.deflate(output));
		}
		// end releases the deflater's native memory; isOpen is false from here on because
		// remaining is at or below zero.
		deflater.end();
	}

	private void writeOutput(int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(output, 0, length);
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	@Override
	public boolean isOpen() {
		return remaining > 0;
	}

	@Override
	public void close() throws IOException {
		// Closing before the announced size is reached ends the stream with what has been written
		// so far; after the stream is finished, close does nothing.
		if (remaining > 0) {
			remaining = 0;
			finish();
		}
	}
}
