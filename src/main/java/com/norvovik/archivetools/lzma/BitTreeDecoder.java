/*
 * Decodes fixed-width symbols one bit at a time with the range decoder, reading each bit with the
 * model at the current node of a binary tree. decode takes the highest bit first and reverseDecode
 * the lowest; the static form serves trees stored inside a larger model array. reset reinitialises
 * the models through RangeCoderUtils.
 */
package com.norvovik.archivetools.lzma;

import java.io.IOException;

final class BitTreeDecoder {

	private final short[] models;
	private final int numBits;

	BitTreeDecoder(final int numBits) {
		this.numBits = numBits;
		this.models = new short[1 << numBits];
	}

	void reset() {
		RangeCoderUtils.initBitModels(this.models);
	}

	int decode(final RangeDecoder rangeDecoder) throws IOException {
		int m = 1;
		for (int i = this.numBits; i > 0; i--) {
			// Node m has children 2m and 2m + 1, so models[0] is unused; with 3 bits read as 1, 0,
			// 1, m goes 1, 3, 6, 13 and the result is 13 - 8 = 5.
			m = (m << 1) + rangeDecoder.decodeBit(this.models, m);
		}
		return m - (1 << this.numBits);
	}

	int reverseDecode(final RangeDecoder rangeDecoder) throws IOException {
		return reverseDecodeModels(this.models, 0, rangeDecoder, this.numBits);
	}

	/**
	 * Decodes numBits bits, lowest first, with the tree rooted at models[startIndex + 1].
	 */
	static int reverseDecodeModels(
			final short[] models,
			final int startIndex,
			final RangeDecoder rangeDecoder,
			final int numBits)
			throws IOException {
		int m = 1;
		int symbol = 0;
		for (int i = 0; i < numBits; i++) {
			final int bit = rangeDecoder.decodeBit(models, startIndex + m);
			m = (m << 1) + bit;
			// Bit i lands at bit i of the symbol: bits 1, 0, 1 give 1 + 4 = 5, while the tree walk
			// is the same as in decode.
			symbol |= bit << i;
		}
		return symbol;
	}
}
