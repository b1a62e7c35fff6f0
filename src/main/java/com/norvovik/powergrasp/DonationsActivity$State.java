/*
 * Donation screen states, each holding whether to show progress and a status message resource;
 * IDLE's 0 means no status text.
 */
package com.norvovik.powergrasp;

enum DonationsActivity$State {
    SERVICE_UNAVAILABLE(false, 2131689660),
    RETRIEVING_ITEMS(true, 2131689675),
    IDLE(false, 0),
    BUYING(true, 2131689674);

    final boolean showProgress;
    final int messageResId;

    DonationsActivity$State(boolean showProgress, int messageResId) {
        this.showProgress = showProgress;
        this.messageResId = messageResId;
    }
}
