/*
 * Lists the billing request kinds, each with the name placed in the request bundle and two flags
 * that DonationsService reads to schedule it.
 */
package com.norvovik.powergrasp;

public enum BillingRequestType
{
  CHECK_BILLING_SUPPORTED("CHECK_BILLING_SUPPORTED", false, true), 
  REQUEST_PURCHASE("REQUEST_PURCHASE", true, true), 
  CONFIRM_NOTIFICATIONS("CONFIRM_NOTIFICATIONS", true, false), 
  GET_PURCHASE_INFORMATION("GET_PURCHASE_INFORMATION", true, false), 
  RESTORE_TRANSACTIONS("RESTORE_TRANSACTIONS", true, true);

  private final String requestName;
  /**
   * Read by processQueue: a blocking request stays at the head of the queue while another request
   * still awaits its asynchronous response.
   */
  private final boolean blocksPending;
  /**
   * Read by BillingRequest.execute: a queued request waits in pendingRequests until a client
   * binds.
   */
  private final boolean queueWhenUnbound;

  private BillingRequestType(String requestName, boolean blocksPending, boolean queueWhenUnbound)
  {
    this.requestName = requestName;
    this.blocksPending = blocksPending;
    this.queueWhenUnbound = queueWhenUnbound;
  }

  public String getRequestName()
  {
    return this.requestName;
  }

  public boolean isBlocking()
  {
    return this.blocksPending;
  }

  public boolean isQueued()
  {
    return this.queueWhenUnbound;
  }
}
