/*
 * Decodes a match length from the range decoder by the LZMA length scheme. One or two choice bits
 * pick a low, mid or high bit tree; the low and mid trees exist once per position state and the
 * high tree is shared. The caller adds 2 to the result.
 */
package com.norvovik.archivetools.lzma;

import java.io.IOException;

final class LengthDecoder {

	final LzmaDecoder owner;
	private final short[] choice;
	private final BitTreeDecoder lowCoders[];
	private final BitTreeDecoder midCoders[];
	private final BitTreeDecoder highCoder;

	LengthDecoder(
			final LzmaDecoder decoder,
			final int numPosStates) {
		this.owner = decoder;
		this.choice = new short[2];
		this.highCoder = new BitTreeDecoder(8);

		this.lowCoders = new BitTreeDecoder[numPosStates];
		this.midCoders = new BitTreeDecoder[numPosStates];
		for (int i = 0; i < numPosStates; i++) {
			this.lowCoders[i] = new BitTreeDecoder(3);
			this.midCoders[i] = new BitTreeDecoder(3);
		}

		reset();
	}

	public void reset() {
		RangeCoderUtils.initBitModels(this.choice);
		for (int i = 0; i < this.lowCoders.length; i++) {
			this.lowCoders[i].reset();
			this.midCoders[i].reset();
		}

		this.highCoder.reset();
	}

	public int decode(
			final RangeDecoder rangeDecoder,
			final int posState)
			throws IOException {
		final int value;

		// Choice bit 0 picks the low tree. Otherwise the second choice bit picks the mid tree,
		// offset by 8, or the high tree, offset by 16. For example, a mid value of 5 returns 13.
		if (rangeDecoder.decodeBit(this.choice, 0) == 0) {
			value = this.lowCoders[posState].decode(rangeDecoder);
		} else if (rangeDecoder.decodeBit(this.choice, 1) == 0) {
			value = 8 + this.midCoders[posState].decode(rangeDecoder);
		} else {
			value = 8 + 8 + this.highCoder.decode(rangeDecoder);
		}

		return value;
	}
}
