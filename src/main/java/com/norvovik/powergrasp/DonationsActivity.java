/*
 * Lets the user pick and buy a donation through in-app billing. onCreate wires the views, shows
 * the retrieving state and binds a DonationTracker whose listener fills the donations list and
 * spinner. The donate click starts a purchase, and the billing result arrives in onActivityResult,
 * where the signed purchase data is verified before being passed to the tracker. setState maps
 * each state to status text, progress visibility and whether the controls are enabled, and
 * refreshPurchaseStatus updates the header texts from the tracker.
 */
package com.norvovik.powergrasp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

public class DonationsActivity extends ActionBarActivity {

    private static final int REQUEST_CODE_PURCHASE = 1;

    DonationTracker donationTracker;
    List donations;
    Spinner donationSpinner;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button donateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings.Theme.applyTheme(this, Settings.Theme.ActivityStyle.DIALOG_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(2130903093);

        getSupportActionBar().hide();

        progressBar = (ProgressBar) findViewById(R.id.progress);
        statusText = (TextView) findViewById(R.id.status);
        donationSpinner = (Spinner) findViewById(R.id.amount_spinner);
        donateButton = (Button) findViewById(R.id.button);
        donateButton.setOnClickListener(new DonationsActivity$1(this));

        // Must follow the view lookups because setState writes to those views; the controls stay
        // disabled until items load.
        setState(DonationsActivity$State.RETRIEVING_ITEMS);
        donationTracker = new DonationTracker(this, new DonationsActivity$2(this));
        donationTracker.bind();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection that onCreate bound.
        donationTracker.unbind();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PURCHASE) {
            setState(DonationsActivity$State.IDLE);
            // A result without a response code is treated as RESULT_ERROR.
            DonationTracker.ResponseCode response = DonationTracker.ResponseCode.fromCode(
                    data.getIntExtra("RESPONSE_CODE",
                            DonationTracker.ResponseCode.RESULT_ERROR.code));
            if (response == DonationTracker.ResponseCode.RESULT_OK) {
                String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra( "INAPP_DATA_SIGNATURE");
                // Only purchases whose signed data and signature pass verification reach the
                // tracker; a null result shows an error toast instead.
                DonationsSecurity.VerifiedPurchase purchase = DonationsSecurity
                        .verifyPurchase(signedData, signature);

                if (purchase != null) {
                    try {
                        donationTracker.onPurchased(purchase);
                    } catch (DonationType.InvalidDonationIdException e) {
                        ExceptionReporter.reportError(this, 2131689662, e);
                    }
                } else {
                    Toast.makeText(this, 2131689667,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // If the response code maps to null, a generic error message is shown.
                int messageResId = response !=
                        null ? response.messageResId : 2131689659;
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            }
        }
    }

    final void setState(DonationsActivity$State state) {
        if (state.messageResId == 0) {
            statusText.setVisibility(View.INVISIBLE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(state.messageResId);
        }

        // Spinner and button are enabled only in IDLE, so no second purchase can start while
        // loading or buying.
        donationSpinner.setEnabled(state == DonationsActivity$State.IDLE);
        donateButton.setEnabled(state == DonationsActivity$State.IDLE);
        progressBar.setVisibility(state.showProgress ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picks the header and details texts according to whether the tracker reports a past donation.
     */
    final void refreshPurchaseStatus() {
        boolean donated = donationTracker.hasDonated();
        ((TextView) findViewById(R.id.donate_header)).setText(donated ?
                getString(2131689672) : getString(2131689671));
        ((TextView) findViewById(R.id.donate_details)).setText(
                donated ? 2131689669 : 2131689670);
    }
}
