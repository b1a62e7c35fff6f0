/*
 * Fills range-coder probability arrays with the value every bit model starts from.
 */
package com.norvovik.archivetools.lzma;

import java.util.Arrays;

public final class RangeCoderUtils {

	private RangeCoderUtils() {
	}

	/**
	 * Sets every probability to one half (1024 of 2048).
	 */
	public static void initBitModels(final short[] probs) {
		Arrays.fill(probs, (short) (1 << 10));
	}
}
