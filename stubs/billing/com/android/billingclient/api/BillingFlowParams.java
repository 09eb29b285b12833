// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

public class BillingFlowParams
{
  SkuDetails mSkuDetails;
  String mAccountId;

  public static Builder newBuilder() { return new Builder(); }

  public static class Builder
  {
    private final BillingFlowParams mParams = new BillingFlowParams();

    public Builder setObfuscatedAccountId(String accountId)
    {
      mParams.mAccountId = accountId;
      return this;
    }

    public Builder setSkuDetails(SkuDetails skuDetails)
    {
      mParams.mSkuDetails = skuDetails;
      return this;
    }

    public BillingFlowParams build() { return mParams; }
  }
}
