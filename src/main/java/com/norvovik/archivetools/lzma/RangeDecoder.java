/*
 * Decodes bits from a range-coded byte stream. The constructor loads the first five bytes into
 * code; after that, decodeBit and decodeDirectBits each split range, compare code with the split
 * point and renormalise. decodeBit also adapts the caller's probability for that bit. Input is
 * read in chunks of up to 8 KiB, never beyond inputSize, and needing more than that throws
 * EOFException.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * LZMA range decoder over 11-bit probabilities; reads at most inputSize bytes from the channel.
 */
public class RangeDecoder {

	private static final int TOP_MASK = 0xFF000000;
	private static final int BIT_MODEL_TOTAL_BITS = 11;
	private static final int MOVE_BITS = 5;

	private final ReadableByteChannel input;
	private final ByteBuffer buffer = ByteBuffer.allocate(8192);
	private long bytesLeft;
	/**
	 * -1 is 0xFFFFFFFF, the full unsigned range that decoding starts with.
	 */
	private int range = -1;
	private int code = 0;

	public RangeDecoder(
			final ReadableByteChannel input,
			final long inputSize)
			throws IOException {
		this.input = input;
		this.bytesLeft = inputSize;
		// flip leaves the new buffer with nothing remaining, so the first readByte call fills it.
		this.buffer.flip();
		// After five shifts, the first byte has been pushed out of the 32-bit code and only the
		// next four remain.
		for (int i = 0; i < 5; i++) {
			this.code = (this.code << 8) | readByte();
		}
	}

	private int readByte() throws IOException {
		if (!this.buffer.hasRemaining()) {
			if (this.bytesLeft <= 0) {
				throw new EOFException("Unexpected end of compressed data");
			}
			this.buffer.clear();
			// The last chunk is trimmed to what is allowed; for example, with 100 bytes left it
			// reads 100 rather than 8192.
			if (this.buffer.remaining() > this.bytesLeft) {
				this.buffer.limit((int) this.bytesLeft);
			}
			ArchiveFile.readFully(this.input, this.buffer, false);
			this.bytesLeft -= this.buffer.remaining();
		}
		return this.buffer.get() & 0xFF;
	}

	private void normalize() throws IOException {
		// Shifts in one more byte when range has fallen below 2^24.
		if ((this.range & TOP_MASK) == 0) {
			this.code = (this.code << 8) | readByte();
			this.range <<= 8;
		}
	}

	public int decodeBit(final short[] probs, final int index) throws IOException {
		final int prob = probs[index];
		final int bound = (this.range >>> BIT_MODEL_TOTAL_BITS) * prob;
		final int bit;
		// XOR with the sign bit turns the signed compare into an unsigned one; for example,
		// 0x80000000 becomes 0 and so sorts below 0x7FFFFFFF, which becomes 0xFFFFFFFF.
		if ((this.code ^ 0x80000000) < (bound ^ 0x80000000)) {
			this.range = bound;
			// A 0 moves prob toward 2048 by 1/32 of the gap and a 1 moves it toward 0 by 1/32; for
			// example, 1024 becomes 1056 or 992.
			probs[index] = (short) (prob + (((1 << BIT_MODEL_TOTAL_BITS) - prob) >>> MOVE_BITS));
			bit = 0;
		} else {
			this.range -= bound;
			this.code -= bound;
			probs[index] = (short) (prob - (prob >>> MOVE_BITS));
			bit = 1;
		}
		normalize();
		return bit;
	}

	public int decodeDirectBits(final int count) throws IOException {
		int result = 0;
		for (int i = count; i > 0; i--) {
			this.range >>>= 1;
			// t is 1 when code is below range, which gives bit 0 and leaves code unchanged;
			// otherwise range is subtracted from code and the bit is 1.
			final int t = (this.code - this.range) >>> 31;
			this.code -= this.range & (t - 1);
			result = (result << 1) | (1 - t);
			normalize();
		}
		return result;
	}
}
