/*
 * Maps numeric purchase-state codes to constants, each carrying a string resource id for its
 * display label.
 */
package com.norvovik.powergrasp;

public enum PurchaseState {

	PURCHASED(0, R.string.em_purchase_state_purchased),
	CANCELED(1, R.string.em_purchase_state_canceled),
	REFUNDED(2, R.string.em_purchase_state_refunded);
	
	private final int code;
	private final int labelResource;
	
	private PurchaseState(int code, int labelResource) {
		this.code = code;
		this.labelResource = labelResource;
	}
	
	public int getLabelResource() {
		return labelResource;
	}
	
	public static PurchaseState fromCode(int code) {
		for (PurchaseState state : PurchaseState.values()) {
			if (state.code == code) {
				return state;
			}
		}
		// Any code other than 0, 1 or 2 falls back to CANCELED, so callers never receive null.
		return CANCELED;
	}
}
