// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
  String mPurchaseToken;

  public static Builder newBuilder() { return new Builder(); }

  public static class Builder
  {
    private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

    public Builder setPurchaseToken(String purchaseToken)
    {
      mParams.mPurchaseToken = purchaseToken;
      return this;
    }

    public AcknowledgePurchaseParams build() { return mParams; }
  }
}
