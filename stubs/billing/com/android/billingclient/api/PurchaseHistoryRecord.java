// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

public class PurchaseHistoryRecord
{
  private final String mSku, mPurchaseToken;
  private final long mPurchaseTime;

  PurchaseHistoryRecord(Purchase purchase)
  {
    mSku = purchase.getSku();
    mPurchaseToken = purchase.getPurchaseToken();
    mPurchaseTime = purchase.getPurchaseTime();
  }

  public String getSku() { return mSku; }

  public String getPurchaseToken() { return mPurchaseToken; }

  public long getPurchaseTime() { return mPurchaseTime; }

  @Override
  public String toString() { return "PurchaseHistoryRecord " + mSku + " " + mPurchaseToken + " " + mPurchaseTime; }
}
