/*
 * Keeps one LiteralDecoder per literal context, so there are 1 << (lp + lc) of them. The context
 * comes from the low lp bits of the output position joined with the top lc bits of the previous
 * byte.
 */
package com.norvovik.archivetools.lzma;

final class LiteralDecodersManager {

	final LzmaDecoder owner;
	private final int posMask;
	private final int lc;
	private final LiteralDecoder[] decoders;

	LiteralDecodersManager(
			final LzmaDecoder decoder,
			final int lp,
			final int lc) {
		this.owner = decoder;
		this.posMask = (1 << lp) - 1;
		this.lc = lc;
		this.decoders = new LiteralDecoder[1 << (lp + lc)];
		for (int i = 0; i < this.decoders.length; i++) {
			this.decoders[i] = new LiteralDecoder(decoder);
		}

		reset();
	}

	public void reset() {
		for (int i = 0; i < this.decoders.length; i++) {
			this.decoders[i].reset();
		}
	}

	/**
	 * @return Returns the {@link LiteralDecoder} for the next byte.
	 */
	public LiteralDecoder getDecoder(
			final long position,
			final byte prevByte) {

		final LiteralDecoder nextDecoder;
		// For example, lc=3, lp=0 and prevByte 0xE5 give 229 >>> 5 = 7, out of 8 decoders. With
		// lc=0 the shift by 8 always yields 0, leaving only the position bits.
		final int i =
				((int) (this.posMask & position) << this.lc) +
						((prevByte & 0xFF) >>> (8 - this.lc));
		nextDecoder = this.decoders[i];
		return nextDecoder;
	}

}
