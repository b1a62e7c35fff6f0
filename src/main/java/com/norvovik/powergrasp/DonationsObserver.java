/*
 * Gives no-op default callbacks for billing events raised by DonationsService, so a subclass
 * overrides only the ones it needs. The service calls them only while an observer is set.
 */
package com.norvovik.powergrasp;

import android.app.PendingIntent;

public class DonationsObserver
{
  public void onBillingSupported(boolean supported)
  {
  }

  public void onRequestResult(BillingRequestType type, BillingResponseCode response)
  {
  }

  public void onDonationResult(BillingResponseCode response)
  {
  }

  public void onRestoreResult(BillingResponseCode code)
  {
  }

  public void onPurchaseStateChanged(DonationType donationType, PurchaseState purchaseState)
  {
  }

  public void onPurchaseIntent(PendingIntent intent)
  {
  }
}
