/*
 * Gives the LZMA decoder its state changes after each kind of packet, plus the mapping from match
 * length to distance-slot tree.
 */
package com.norvovik.archivetools.lzma;

/**
 * The LZMA state machine: states 0-6 follow a literal, 7-11 a match or repetition.
 */
final class ConstantsAndUtils {

	private ConstantsAndUtils() {
	}

	static boolean isCharState(final int state) {
		return state < 7;
	}

	static int updateStateChar(final int state) {
		// After a literal the state moves toward 0: states 0-3 give 0, states 4-9 give state - 3
		// (9 gives 6), and states 10 and 11 give 4 and 5.
		return state < 4 ? 0 : (state < 10 ? state - 3 : state - 6);
	}

	static int updateStateMatch(final int state) {
		return state < 7 ? 7 : 10;
	}

	static int updateStateRep(final int state) {
		return state < 7 ? 8 : 11;
	}

	static int updateStateShortRep(final int state) {
		return state < 7 ? 9 : 11;
	}

	/**
	 * Lengths 2, 3 and 4 have their own distance-slot tree; longer ones share the fourth.
	 */
	static int getLenToPosState(final int length) {
		// Lengths must be at least 2, or the index is negative; length 5 or more gives 3.
		return Math.min(length - 2, 3);
	}
}
