// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

/**
 * Holds listing values passed straight to its constructor, unlike Play Billing, which parses them
 * from JSON.
 */
public class SkuDetails
{
  private final String mSku, mTitle, mDescription, mPrice, mCurrencyCode;
  private final long mPriceAmountMicros;

  SkuDetails(String sku, String title, String description, String price, long priceAmountMicros, String currencyCode)
  {
    mSku = sku;
    mTitle = title;
    mDescription = description;
    mPrice = price;
    mPriceAmountMicros = priceAmountMicros;
    mCurrencyCode = currencyCode;
  }

  public String getSku() { return mSku; }

  public String getTitle() { return mTitle; }

  public String getDescription() { return mDescription; }

  public String getPrice() { return mPrice; }

  public long getOriginalPriceAmountMicros() { return mPriceAmountMicros; }

  public String getPriceCurrencyCode() { return mCurrencyCode; }
}
