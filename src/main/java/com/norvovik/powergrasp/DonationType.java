/*
 * Lists the fixed donation products, each pairing a store product id with a whole-number amount.
 * fromId maps an id back to its constant and throws a checked exception for unknown ids, and
 * getName picks a display label by the constant's position.
 */
package com.norvovik.powergrasp;

import android.content.Context;

/**
 * A class to describe the types of donations.
 */
public enum DonationType {
    BUCKS_1("com.norvovik.powergrasp.bucks_1", 1),
    BUCKS_2("com.norvovik.powergrasp.bucks_2", 2),
    BUCKS_3("com.norvovik.powergrasp.bucks_3", 3),
    BUCKS_5("com.norvovik.powergrasp.bucks_5", 5),
    BUCKS_10("com.norvovik.powergrasp.bucks_10", 10);

    private final String id;
    private final int amount;

    DonationType(String id, int amount) {
        this.id = id;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * The array is indexed by ordinal, so its entries must follow declaration order; BUCKS_5 reads
     * index 3.
     */
    public String getName(Context context) {
        return context.getResources().getStringArray(R.array.dialog_donate_values)[ordinal()];
    }

    /**
     * The match is exact and case-sensitive, and a null id matches nothing, so it throws.
     */
    public static DonationType fromId(String id) throws InvalidDonationIdException {
        for (DonationType donationType : values()) {
            if (donationType.id.equals(id)) {
                return donationType;
            }
        }
        throw new InvalidDonationIdException(id);
    }

    static class InvalidDonationIdException extends Exception {
        private final String donationId;

        InvalidDonationIdException(String id) {
            super("Invalid donation type: " + id);
            donationId = id;
        }
    }
}
