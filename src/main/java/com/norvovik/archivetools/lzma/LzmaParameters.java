/*
 * Parses the five LZMA property bytes into lc, lp, pb and a dictionary size, and can pack them
 * back into the same layout.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.InvalidArchiveException;
import com.norvovik.archivetools.UnsupportedSevenZipCoderFormatException;
import com.norvovik.archivetools.UnsupportedSevenZipCoderFormatException.CoderFeature;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class LzmaParameters {

	final int lc;
	final int lp;
	final int pb;
	final int dictSize;

	LzmaParameters(
			final byte[] properties,
			final long unpackSize)
			throws InvalidArchiveException,
			UnsupportedSevenZipCoderFormatException {

		if (properties.length < 5) {
			throw new InvalidArchiveException("Properties length must be at least " + 5 + " (was " + properties.length + ")");
		}

		final int propsByte = properties[0] & 0xFF;
		// The first byte packs (pb * 5 + lp) * 9 + lc. For example, 0x5D = 93 gives lc 3,
		// remainder 10, lp 0 and pb 2. pb is not bounded here and reaches 5 for bytes from 225.
		this.lc = propsByte % 9;

		int remainder = propsByte / 9;
		this.lp = remainder % 5;

		this.pb = remainder / 5;

		// A little-endian dictionary size with its top bit set reads as negative.
		int dictionarySize = properties[1] & 0xFF;
		dictionarySize |= (properties[2] & 0xFF) << 8;
		dictionarySize |= (properties[3] & 0xFF) << 16;
		dictionarySize |= (properties[4] & 0xFF) << 24;

		if (dictionarySize < 0) {
			throw new UnsupportedSevenZipCoderFormatException(CoderFeature.LARGE_WINDOW);
		}

		// only a positive unpack size smaller than the dictionary limits it
		if ((unpackSize > 0) && (unpackSize < dictionarySize)) {
			// For example, a 16 MiB dictionary with unpackSize 1000 becomes 1000. A zero or
			// negative size leaves the dictionary unchanged.
			dictionarySize = (int) unpackSize;
		}

		this.dictSize = dictionarySize;
	}

	ByteBuffer encodeProperties() {
		final ByteBuffer properties = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
		properties.put((byte) (((this.pb * 5 + this.lp) * 9 + this.lc)));
		properties.putInt(this.dictSize);
		((Buffer) properties).flip();
		return properties;
	}
}
