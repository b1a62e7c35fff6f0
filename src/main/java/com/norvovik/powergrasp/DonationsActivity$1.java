/*
 * Handles clicks on the donate button: it switches the activity to BUYING, asks the tracker to buy
 * the product at the spinner's selected position and sends a "ui"/"donate" analytics event whose
 * value is that donation's amount.
 */
package com.norvovik.powergrasp;

import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

class DonationsActivity$1 implements View.OnClickListener {
    final DonationsActivity activity;

    DonationsActivity$1(DonationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setState(DonationsActivity$State.BUYING);
        // The spinner position indexes donations directly because the spinner adapter is built
        // from that same list.
        Donation donation = (Donation) activity.donations
                .get(activity.donationSpinner.getSelectedItemPosition());
        activity.donationTracker.requestPurchase(donation.productId);
        PowerGraspApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ui")
                .setAction("donate")
                .setValue((long) donation.donationType.getAmount())
                .build());
    }
}
