// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
