/*
 * Purchase states, each paired with an integer code; fromCode maps a code back to its state.
 */
package com.norvovik.powergrasp;

public enum DonationState {

	PURCHASED (0),
	CANCELED (1),
	REFUNDED (2);

	private final int code;

	private DonationState (int code) {
		this.code = code;
	}

	public static DonationState fromCode (int code) {

		for (DonationState value : DonationState.values())
			if (value.code == code)
				return value;

		// Any unmatched code, such as 7, yields CANCELED.
		return CANCELED;

	}

}
