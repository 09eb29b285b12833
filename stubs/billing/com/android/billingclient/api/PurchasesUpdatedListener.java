// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
