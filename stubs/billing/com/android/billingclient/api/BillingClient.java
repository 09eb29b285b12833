// Stand-in for the Play Billing client; its in-memory store answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient
{
  public interface BillingResponseCode
  {
    int OK = 0;
    int USER_CANCELED = 1;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;
  }

  public interface SkuType
  {
    String INAPP = "inapp";
  }

  // One store per process, shared by every client.
  private static final Map<String, SkuDetails> sProducts = new HashMap<>();
  private static final List<Purchase> sOwned = new ArrayList<>();
  private static final List<PurchaseHistoryRecord> sHistory = new ArrayList<>();
  private static final Map<String, Integer> sNextStates = new HashMap<>();
  private static int sOrderCount = 0;

  private final PurchasesUpdatedListener mListener;
  private boolean mReady = false;

  private BillingClient(PurchasesUpdatedListener listener) { mListener = listener; }

  /**
   * The context is ignored here, while the Play Billing library's builder keeps it to bind to the
   * Play Store service.
   */
  public static Builder newBuilder(Context context) { return new Builder(); }

  public static class Builder
  {
    private PurchasesUpdatedListener mListener;

    public Builder setListener(PurchasesUpdatedListener listener)
    {
      mListener = listener;
      return this;
    }

    public Builder enablePendingPurchases() { return this; }

    /**
     * No check is made here, whereas the library's build() throws IllegalArgumentException when
     * enablePendingPurchases was not called.
     */
    public BillingClient build() { return new BillingClient(mListener); }
  }

  // Test hooks.
  public static void addProduct(String sku, String title, String description, String price, long priceAmountMicros, String currencyCode)
  {
    sProducts.put(sku, new SkuDetails(sku, title, description, price, priceAmountMicros, currencyCode));
  }

  public static void setNextPurchaseState(String sku, int purchaseState) { sNextStates.put(sku, purchaseState); }

  public static void resetStore()
  {
    sProducts.clear();
    sOwned.clear();
    sHistory.clear();
    sNextStates.clear();
  }

  /**
   * Setup always succeeds and onBillingServiceDisconnected is never called, unlike the library,
   * which binds to a Play Store service that can fail or disconnect.
   */
  public void startConnection(BillingClientStateListener listener)
  {
    post(() -> {
      mReady = true;
      listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    });
  }

  public boolean isReady() { return mReady; }

  /**
   * No purchase screen opens: the outcome comes at once from setNextPurchaseState, otherwise
   * USER_CANCELED. The call itself returns OK even for a missing SKU, whereas the library shows
   * the Play purchase flow and reports launch errors in its returned result.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
  {
    String sku = (params.mSkuDetails == null) ? null : params.mSkuDetails.getSku();
    int code = BillingResponseCode.USER_CANCELED;
    List<Purchase> purchases = null;
    if (sku == null)
    {
      code = BillingResponseCode.DEVELOPER_ERROR;
    }
    else if (ownedIndex(sku, null) >= 0)
    {
      code = BillingResponseCode.ITEM_ALREADY_OWNED;
    }
    else if (sNextStates.containsKey(sku))
    {
      int state = sNextStates.remove(sku);
      Purchase purchase = newPurchase(sku, state, params.mAccountId);
      code = BillingResponseCode.OK;
      purchases = new ArrayList<>();
      purchases.add(purchase);
      if (state == Purchase.PurchaseState.PURCHASED)
      {
        sOwned.add(purchase);
        sHistory.add(0, new PurchaseHistoryRecord(purchase));
      }
    }
    BillingResult result = result(code);
    List<Purchase> list = purchases;
    post(() -> mListener.onPurchasesUpdated(result, list));
    return result(BillingResponseCode.OK);
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
  {
    List<SkuDetails> list = new ArrayList<>();
    for (String sku : params.mSkus)
    {
      SkuDetails details = sProducts.get(sku);
      if (SkuType.INAPP.equals(params.mType) && (details != null) && !list.contains(details))
      {
        list.add(details);
      }
    }
    post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
  {
    String token = params.mPurchaseToken;
    int index = ownedIndex(null, token);
    if (index >= 0)
    {
      sOwned.remove(index);
    }
    BillingResult result = result((index >= 0) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    post(() -> listener.onConsumeResponse(result, token));
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
  {
    int index = ownedIndex(null, params.mPurchaseToken);
    if (index >= 0)
    {
      sOwned.set(index, sOwned.get(index).acknowledged());
    }
    BillingResult result = result((index >= 0) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    post(() -> listener.onAcknowledgePurchaseResponse(result));
  }

  public Purchase.PurchasesResult queryPurchases(String skuType)
  {
    List<Purchase> list = SkuType.INAPP.equals(skuType) ? new ArrayList<>(sOwned) : new ArrayList<>();
    return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
  }

  public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener)
  {
    List<PurchaseHistoryRecord> list = new ArrayList<>();
    if (SkuType.INAPP.equals(skuType))
    {
      list.addAll(sHistory);
    }
    post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), list));
  }

  // Index of the owned purchase with this SKU, or with this token when sku is null; -1 if none.
  private static int ownedIndex(String sku, String token)
  {
    for (int i = 0; i < sOwned.size(); i++)
    {
      Purchase owned = sOwned.get(i);
      if ((sku != null) ? sku.equals(owned.getSku()) : owned.getPurchaseToken().equals(token))
      {
        return i;
      }
    }
    return -1;
  }

  private static Purchase newPurchase(String sku, int state, String accountId)
  {
    try
    {
      JSONObject data = new JSONObject();
      data.put("orderId", "order." + (++sOrderCount));
      data.put("sku", sku);
      data.put("purchaseToken", UUID.randomUUID().toString());
      data.put("purchaseTime", System.currentTimeMillis());
      data.put("purchaseState", state);
      data.put("acknowledged", false);
      data.put("obfuscatedAccountId", accountId);
      return new Purchase(data.toString());
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static BillingResult result(int code) { return new BillingResult(code); }

  // Listeners hear back later on the main looper, never inside the call that asked.
  private static void post(Runnable work) { new Handler(Looper.getMainLooper()).post(work); }
}
