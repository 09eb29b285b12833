// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The data lives in one JSON string; equal strings make equal purchases, whichever query made them.
public class Purchase
{
  public interface PurchaseState
  {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String mJson;
  private final JSONObject mData;

  /**
   * Takes no signature and wraps a JSON error in IllegalArgumentException, whereas the library's
   * public constructor also takes a signature and throws JSONException.
   */
  Purchase(String json)
  {
    mJson = json;
    try
    {
      mData = new JSONObject(json);
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(json, e);
    }
  }

  // The same purchase, its data now saying acknowledged.
  Purchase acknowledged()
  {
    try
    {
      return new Purchase(new JSONObject(mJson).put("acknowledged", true).toString());
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String getSku() { return mData.optString("sku"); }

  public String getPurchaseToken() { return mData.optString("purchaseToken"); }

  public String getOrderId() { return mData.optString("orderId"); }

  public long getPurchaseTime() { return mData.optLong("purchaseTime"); }

  public int getPurchaseState() { return mData.optInt("purchaseState"); }

  public boolean isAcknowledged() { return mData.optBoolean("acknowledged"); }

  @Override
  public boolean equals(Object other) { return (other instanceof Purchase) && mJson.equals(((Purchase) other).mJson); }

  @Override
  public int hashCode() { return mJson.hashCode(); }

  @Override
  public String toString() { return "Purchase " + mJson; }

  public static class PurchasesResult
  {
    private final BillingResult mBillingResult;
    private final List<Purchase> mPurchases;

    PurchasesResult(BillingResult billingResult, List<Purchase> purchases)
    {
      mBillingResult = billingResult;
      mPurchases = purchases;
    }

    public int getResponseCode() { return mBillingResult.getResponseCode(); }

    public BillingResult getBillingResult() { return mBillingResult; }

    public List<Purchase> getPurchasesList() { return mPurchases; }
  }
}
