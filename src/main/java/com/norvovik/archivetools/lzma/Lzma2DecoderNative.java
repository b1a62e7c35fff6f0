/*
 * setProperties2 keeps the property array itself for the inherited decoding and ignores the
 * unpackSize argument.
 */
package com.norvovik.archivetools.lzma;

/**
 * Wrapper around a natively-implemented LZMA2 decoder: LzmaDecoderNative's decoding, with LZMA2's
 * one property byte (the dictionary size) handed on as it is.
 */
public class Lzma2DecoderNative extends LzmaDecoderNative {

	@Override
	public void setProperties2(
			final byte[] properties,
			final long unpackSize) {

		this.properties = properties;
	}

}
