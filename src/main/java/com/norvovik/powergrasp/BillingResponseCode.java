/*
 * Maps the billing service's numeric response codes to enum constants, each paired with a string
 * resource id for a user-facing message.
 */
package com.norvovik.powergrasp;

import android.os.Bundle;

public enum BillingResponseCode
{
  RESULT_OK(0, 2131231005), 
  RESULT_USER_CANCELED(1, 2131231006), 
  RESULT_SERVICE_UNAVAILABLE(2, 2131231007), 
  RESULT_BILLING_UNAVAILABLE(3, 2131231008), 
  RESULT_ITEM_UNAVAILABLE(4, 2131231009), 
  RESULT_DEVELOPER_ERROR(5, 2131231010), 
  RESULT_ERROR(6, 2131231011);

  private final int code;
  private final int messageResId;

  private BillingResponseCode(int code, int messageResId)
  {
    this.code = code;
    this.messageResId = messageResId;
  }

  public int getCode()
  {
    return this.code;
  }

  public int getMessageResId() {
    return this.messageResId;
  }

  public static BillingResponseCode fromBundle(Bundle response)
  {
    BillingResponseCode code;
    // Returns null, not RESULT_ERROR, when the bundle or its RESPONSE_CODE key is missing, so
    // callers that compare with RESULT_OK treat this as failure.
    if ((response == null) || (!response.containsKey("RESPONSE_CODE")))
      code = null;
    else {
      code = fromCode(response.getInt("RESPONSE_CODE"));
    }
    return code;
  }

  public static BillingResponseCode fromCode(int code)
  {
    // Linear scan over values(). A code with no constant, for example 7, gives null.
    BillingResponseCode responseCode = null;
    BillingResponseCode[] codes = values(); int i = codes.length; for (int j = 0; j < i; j++) { BillingResponseCode candidate = codes[j];
      if (candidate.code == code) {
        responseCode = candidate;
        break;
      } }
    return responseCode;
  }
}
