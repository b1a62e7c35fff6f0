/*
 * Receives billing callbacks from the donation tracker and drives the donations screen from them.
 * A connection check leads either to an item-details query or to the unavailable state. Loaded
 * purchases are sorted, stored on the activity and shown in its spinner. A purchase intent
 * launches the billing flow, whose result comes back to the activity's onActivityResult under
 * request code 1. Errors reset the state and show a toast.
 */
package com.norvovik.powergrasp;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class DonationsActivity$2 extends DonationTracker.BillingEventListener {
    final DonationsActivity activity;

    DonationsActivity$2(DonationsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onConnectionChecked(boolean v3Supported) {
        // Only a v3-capable service goes on to load item details; in both cases the header texts
        // are refreshed afterwards.
        if(v3Supported) {
            this.activity.donationTracker.queryItemDetails();
        } else {
            this.activity.setState(DonationsActivity$State.SERVICE_UNAVAILABLE);
        }

        this.activity.refreshPurchaseStatus();
    }

    @Override
    public void onDonationsChanged() {
        this.activity.refreshPurchaseStatus();
    }

    @Override
    public void onPurchasesLoaded(List purchaseList) {
        this.activity.setState(DonationsActivity$State.IDLE);
        Collections.sort(purchaseList, new DonationsActivity$2$1(this));
        // The activity keeps this sorted list, so each spinner position matches a list index for
        // the click handler.
        this.activity.donations = purchaseList;
        ArrayList displayItems = new ArrayList(purchaseList.size());
        Iterator purchases = purchaseList.iterator();

        while(purchases.hasNext()) {
            Donation donation = (Donation)purchases.next();
            displayItems.add(donation.donationType.getName(this.activity) + " (" + donation.price + ")");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, displayItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.activity.donationSpinner.setAdapter(adapter);
    }

    @Override
    public void onPurchaseIntent(PendingIntent pendingIntent) {
        IntentSender intentSender = pendingIntent.getIntentSender();

        try {
            this.activity.startIntentSenderForResult(intentSender, 1, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            ExceptionReporter.reportError(this.activity, 2131689659, e);
            this.activity.setState(DonationsActivity$State.IDLE);
        }

    }

    @Override
    public void onError(DonationTracker.ResponseCode code) {
        // Before any donations have loaded there is nothing to buy, so the screen stays
        // unavailable; otherwise it returns to idle. A null code falls back to the generic error
        // message.
        this.activity.setState(this.activity.donations == null?DonationsActivity$State.SERVICE_UNAVAILABLE:DonationsActivity$State.IDLE);
        int msgResId = code != null ?code.messageResId:2131689659;
        Toast.makeText(this.activity, msgResId, 1).show();
    }
}
