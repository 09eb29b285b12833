// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

public class BillingResult
{
  private final int mResponseCode;

  BillingResult(int responseCode) { mResponseCode = responseCode; }

  public int getResponseCode() { return mResponseCode; }
}
