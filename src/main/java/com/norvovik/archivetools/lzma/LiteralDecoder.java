/*
 * Decodes one literal byte as eight range-coded bits along a binary tree. symbol starts at 1 and
 * gains one bit per step until it reaches 0x100, and its low byte is the result. probs holds three
 * 256-entry tables: the first for plain decoding, the other two for bits that still agree with a
 * match byte.
 */
package com.norvovik.archivetools.lzma;

import java.io.IOException;

final class LiteralDecoder {

	final LzmaDecoder owner;
	private short[] probs;

	LiteralDecoder(
			final LzmaDecoder decoder) {
		this.owner = decoder;
		this.probs = new short[0x300];
		reset();
	}

	public void reset() {
		RangeCoderUtils.initBitModels(this.probs);
	}

	public byte decodeNormal(final RangeDecoder rangeDecoder)
			throws IOException {

		int symbol = 1;
		int value;

		while (symbol < 0x100) {
			value = rangeDecoder.decodeBit(this.probs, symbol);
			symbol = (symbol << 1) | value;
		}

		return (byte) symbol;
	}

	public byte decodeMatched(
			final RangeDecoder rangeDecoder,
			final byte matchByte)
			throws IOException {

		int symbol = 1;
		int offset;
		int value;
		int matchBit;
		int bit;
		int matchByteLocal = matchByte;

		while (symbol < 0x100) {
			matchBit = (matchByteLocal >> 7) & 1;
			matchByteLocal <<= 1;
			// While the decoded bits still equal the match byte's bits, the table follows the
			// predicted bit: matchBit 0 uses probs from 0x100 and matchBit 1 from 0x200. For
			// example, symbol 1 with matchBit 1 reads index 0x201.
			offset = ((1 + matchBit) << 8) + symbol;

			value = rangeDecoder.decodeBit(this.probs, offset);
			symbol = (symbol << 1) | value;

			bit = value;

			// After the first differing bit the match byte is no longer used, and the remaining
			// bits decode from the plain table.
			if (matchBit != bit) {
				while (symbol < 0x100) {
					value = rangeDecoder.decodeBit(this.probs, symbol);
					symbol = (symbol << 1) | value;
				}
				break;
			}
		}

		return (byte) symbol;
	}

}
