/*
 * Orders donations by the amount of their donation type, smallest first, so the stored list and
 * the spinner built from it run in ascending order.
 */
package com.norvovik.powergrasp;

import java.util.Comparator;

class DonationsActivity$2$1 implements Comparator {
    final DonationsActivity$2 outer;

    DonationsActivity$2$1(DonationsActivity$2 outer) {
        this.outer = outer;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return this.compareDonations((Donation) lhs, (Donation) rhs);
    }

    public int compareDonations(Donation lhs, Donation rhs) {
        return Integer.valueOf(lhs.donationType.getAmount()).compareTo(Integer.valueOf(rhs.donationType.getAmount()));
    }
}
