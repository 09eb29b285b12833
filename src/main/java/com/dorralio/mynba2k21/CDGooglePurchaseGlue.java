/*
 * Connects the Play Billing client to a native layer: it fetches product details for registered
 * SKUs, launches purchase flows, and turns store callbacks into numbered deliveries on
 * CDAndroidNativeCalls. Purchase results arrive through two paths that sort purchases the same
 * way. One is onPurchasesUpdated, after a flow started by startTransaction. The other is
 * QueryPurchases, which fills mOwnedPurchases and then hands the list to QueryOnPurchasesUpdated.
 * mTransactionIDSku ties each SKU to the caller's transaction ID, mCurrentPurchase holds the SKU
 * of the flow in progress, and acknowledged purchases collect in mEntitlementPurchaseList for
 * requestEntitlements. onCreate must run first, initGlue must run before anything that needs a
 * ready client, and requestItemList must succeed before startTransaction or iterateItemList can
 * find product details.
 */
package com.dorralio.mynba2k21;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance registers itself as the purchases listener of the client it builds, so every
 * purchase-flow result lands in onPurchasesUpdated.
 */
public class CDGooglePurchaseGlue implements PurchasesUpdatedListener
{
  private Activity mActivity=null;
  private static final String TAG = "CDGooglePurchaseGlue";
  /**
   * With DEBUG false, every log call wrapped in a DEBUG check is skipped; only the unguarded
   * stack-trace output in catch blocks can still appear.
   */
  private static final boolean DEBUG = false;

  private BillingClient mBillingClient =null;
  /**
   * Set to true only when setup reports OK and cleared on disconnect; canMakePurchase also checks
   * the client's own ready state, so this flag alone is not enough.
   */
  private boolean bCanMakePurchase=false;
  private boolean bIsInSandbox=false;

  /**
   * Filled by addKnownSKU and sent whole in every requestItemList query; duplicates are kept as
   * added.
   */
  private List<String> mKnownSKUs;
  /**
   * Replaced wholesale by each successful details response; until then it is the empty list from
   * onCreate.
   */
  private List<SkuDetails> mSKUDetailsList; //item list
  /**
   * Grows only in QueryPurchases, which skips purchases the list already contains, and shrinks
   * only through removePurchaseFromInventory.
   */
  private List<Purchase> mOwnedPurchases; //inventory
  private HashMap<String, String> mTransactionIDSku; //SKU -> transaction ID
  /**
   * Both purchase-update paths append acknowledged purchases here and nothing in this class clears
   * it, so each repeated query appends the same acknowledged purchases again.
   */
  private List<Purchase> mEntitlementPurchaseList; //entitlements list
  /**
   * Holds the SKU of the flow last launched, and the empty string when none is pending; the
   * null-list branch of onPurchasesUpdated and the cancel branch of QueryPurchases reset it.
   */
  private String mCurrentPurchase;
  /**
   * Stays false until the first QueryPurchases call that finds an empty inventory; later empty
   * results are read as a cancelled flow instead.
   */
  private boolean bDidCallQueryPurchase=false;

  public void onCreate(Activity context, Bundle savedInstanceState)
  {
    mActivity=context;
    BillingClient.Builder builder = BillingClient.newBuilder(context);
    builder.setListener(this);
    // With pending purchases enabled, purchases can arrive in the PENDING state; the pending
    // branches below handle them.
    builder.enablePendingPurchases();
    mBillingClient = builder.build();

    //initialize item list
    mKnownSKUs=new ArrayList<String>();
    mSKUDetailsList=new ArrayList<SkuDetails>();
    mOwnedPurchases=new ArrayList<Purchase>();
    mTransactionIDSku=new HashMap<String, String>();
    mEntitlementPurchaseList=new ArrayList<Purchase>();
    mCurrentPurchase="";
  }

  public void onDestroy()
  {
  }

  public void onStop()
  {
  }

  public void onStart(Activity context)
  {
  }

  /**
   * The connection is asynchronous: readiness is only known in the callback, so canMakePurchase
   * stays false until setup reports OK. If onCreate has not built the client, nothing happens. A
   * setup result other than OK leaves the flag unchanged and delivers nothing to native code.
   */
  public void initGlue()
  {
    if(mBillingClient !=null)
    {
      mBillingClient.startConnection(new BillingClientStateListener()
      {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
          if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
          {
            if(DEBUG)
            {
              Log.d(TAG,"BillingClient ready");
            }

            bCanMakePurchase=true;
          }
        }

        @Override
        public void onBillingServiceDisconnected()
        {
          // On disconnect the flag is cleared and false is delivered under ID 11; no reconnection
          // is attempted here, so initGlue must be called again.
          bCanMakePurchase=false;
          CDAndroidNativeCalls.deliverBoolean(11,false);
        }
      });

    }
  }

  public void onResume()
  {

  }

  public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data)
  {

  }

  /**
   * Records itemID as the current purchase and finds its details with a case-insensitive match, so
   * "coins_100" finds details whose SKU is "COINS_100". It then launches the flow. The launch
   * result is not inspected; the outcome comes back later through onPurchasesUpdated. The
   * itemID-to-transactionID entry is stored after the launch call, and the same transactionID is
   * returned.
   */
  public String startTransaction(String itemID, String transactionID, String consumerID)
  {
    if(DEBUG)
    {
      Log.d(TAG,"startTransaction:"+itemID);
    }
    mCurrentPurchase=itemID;

    SkuDetails theSku=null;
    for(SkuDetails curSku : mSKUDetailsList)
    {
      if(curSku.getSku().compareToIgnoreCase(itemID)==0)
      {
        theSku=curSku;
        break;
      }
    }

    // The consumer ID is attached as the flow's account identifier only when it is non-null and
    // non-empty; otherwise the flow carries the SKU details alone.
    if((consumerID != null) && (!consumerID.isEmpty()))
    {
      BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
      builder.setObfuscatedAccountId(consumerID);
      builder.setSkuDetails(theSku);
      BillingFlowParams mBillingFlow = builder.build();
      BillingResult mBillingResult= mBillingClient.launchBillingFlow(mActivity, mBillingFlow);
    }
    else
    {
      BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
      builder.setSkuDetails(theSku);
      BillingFlowParams mBillingFlow = builder.build();
      BillingResult mBillingResult= mBillingClient.launchBillingFlow(mActivity, mBillingFlow);
    }

    // A second transaction on the same SKU overwrites the earlier ID, so only the latest one is
    // reported for that SKU.
    mTransactionIDSku.put(itemID, transactionID);
    return transactionID;
  }

  public boolean canMakePurchase()
  {
    // All three conditions must hold: the setup flag, a built client, and the client reporting
    // itself ready.
    if((bCanMakePurchase==true)&&(mBillingClient !=null)&&(mBillingClient.isReady()==true))
    {
      return true;
    }

    return false;
  }

  public boolean isInSandbox()
  {
    return bIsInSandbox;
  }

  /**
   * Reports only the entitlements that an earlier QueryPurchases or purchase update collected. For
   * each one it delivers the Purchase object under 72 and then its SKU under 13. It always ends
   * with true under 14, even when the list is empty.
   */
  public void requestEntitlements()
  {
    if(DEBUG)
    {
      Log.d(TAG,"requestEntitlements (1)");
    }

    for(Purchase purchase : mEntitlementPurchaseList)
    {
      if(DEBUG)
      {
        Log.d(TAG,"requestEntitlements(): "+purchase.getSku());
        Log.d(TAG,"requestEntitlements: isAckd:"+purchase.isAcknowledged());
      }

      CDAndroidNativeCalls.deliverObject(72, purchase);
      CDAndroidNativeCalls.deliverString(13, purchase.getSku());
    }
    CDAndroidNativeCalls.deliverBoolean(14, true);
  }

  /**
   * Takes effect only at the next requestItemList; the cached product details are not updated by
   * this call.
   */
  public void addKnownSKU(String SKUstring)
  {
    mKnownSKUs.add(SKUstring);
  }

  public void requestItemList()
  {
    if(DEBUG)
    {
      Log.d(TAG,"Request SKU Description for all "+mKnownSKUs.size()+" known SKUs");
    }

    // When the client is not ready, the request is skipped with no delivery at all, so the native
    // side gets no result under 9.
    if((mBillingClient !=null)&&(mBillingClient.isReady()==true))
    {
      SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
      builder.setSkusList(mKnownSKUs).setType(BillingClient.SkuType.INAPP);
      SkuDetailsParams fetchSkuRequest= builder.build();
      mBillingClient.querySkuDetailsAsync(fetchSkuRequest, new SkuDetailsResponseListener()
      {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
        {
          if(DEBUG)
          {
            Log.d(TAG,"onSkuDetailsResponse with "+billingResult.getResponseCode());
          }

          // A non-OK code or a null list delivers false and keeps the previous cached details;
          // success swaps in the new list before delivering true.
          if((billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK)||(skuDetailsList==null))
          {
            CDAndroidNativeCalls.deliverBoolean(9, false);
          }
          else
          {
            mSKUDetailsList=skuDetailsList;
            CDAndroidNativeCalls.deliverBoolean(9, true);
          }


        }
      });
    }
  }

  /**
   * Works only on the cached details. Before any successful requestItemList, it delivers nothing
   * but the closing true under 10. Each entry sends description, the fixed store name
   * "GOOGLE_PLAY", formatted price, SKU, an empty field, title, original price in micro-units as a
   * decimal string, and currency code. For example, a price of 0.99 has micros 990000, which is
   * sent as "990000".
   */
  public void iterateItemList()
  {
    if(DEBUG)
    {
      Log.d(TAG,"iterateSKUList");
    }

    for(SkuDetails skuDetails : mSKUDetailsList)
    {
      if(DEBUG)
      {
        Log.d(TAG,"SKU:"+skuDetails.getSku());
      }

      CDAndroidNativeCalls.deliverPurchaseItemDescription(
        skuDetails.getDescription(),
        "GOOGLE_PLAY",
        skuDetails.getPrice(),
        skuDetails.getSku(),
        "",
        skuDetails.getTitle(),
        Long.toString(skuDetails.getOriginalPriceAmountMicros()),
        skuDetails.getPriceCurrencyCode()
      );
    }
    CDAndroidNativeCalls.deliverBoolean(10, true);
  }

  /**
   * Returns without any callback when the client is not ready or the purchase is null, so the
   * native side then hears nothing. The transaction ID is sent as a string, so 42 becomes "42".
   */
  public void consumePurchase(Purchase fPurchase, boolean fPrePurchaseConsumption, int fTransactionID)
  {
    if(DEBUG)
    {
      Log.d(TAG,"consumePurchase()");
    }

    if((mBillingClient ==null)||(mBillingClient.isReady()==false))
    {
     return;
    }

    final String strTransactionID = Integer.toString(fTransactionID);

    //check if valid purchase object (non-null)
    if(fPurchase!=null)
    {
      if(DEBUG)
      {
        Log.d(TAG,"Consume purchase:"+fPurchase.getSku());
      }
    }
    else
    {
      if(DEBUG)
      {
        Log.d(TAG,"Purchase object invalid, doing nothing");
      }
      return;
    }

    // The anonymous listener runs later on the client's callback, so the arguments are captured in
    // final locals.
    final Purchase localPurchase=fPurchase;
    final boolean localPrePurchaseConsumption=fPrePurchaseConsumption;
    final int localFTransactionID=fTransactionID;

    ConsumeResponseListener listener = new ConsumeResponseListener()
    {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
      {
        if(DEBUG)
        {
          Log.d(TAG,"consumeResponse for "+purchaseToken+" - "+billingResult.getResponseCode());
        }

        //send response message
        CDAndroidNativeCalls.deliverConsumptionResponse(billingResult.getResponseCode(), strTransactionID, localPurchase.getSku(), localPurchase, localPrePurchaseConsumption, localFTransactionID);

        // The SKU's transaction mapping is dropped only after a successful consume; later updates
        // for that SKU then report an empty transaction ID.
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
        {
          if(mTransactionIDSku.containsKey(localPurchase.getSku()))
          {
            mTransactionIDSku.remove(localPurchase.getSku());
          }
        }
      }
    };

    ConsumeParams.Builder builder_consume = ConsumeParams.newBuilder();
    builder_consume.setPurchaseToken(fPurchase.getPurchaseToken());
    ConsumeParams fetchConsumeRequest= builder_consume.build();

    mBillingClient.consumeAsync(fetchConsumeRequest, listener);
  }

  /**
   * Consumes by raw purchase token, and the result is only logged. Nothing is delivered to native
   * code and mTransactionIDSku is left unchanged; getPurchaseHistory uses it to free already-owned
   * SKUs.
   */
  public void internalConsumePurchase(String fToken)
  {
    if(DEBUG)
    {
      Log.d(TAG,"internalConsumePurchase()");
    }

    if((mBillingClient ==null)||(mBillingClient.isReady()==false))
    {
      return;
    }

    ConsumeResponseListener listener = new ConsumeResponseListener()
    {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
      {
        if(DEBUG)
        {
          Log.d(TAG,"consumeResponse for "+purchaseToken+" - "+billingResult.getResponseCode());
        }
      }
    };

    ConsumeParams.Builder builder_consume = ConsumeParams.newBuilder();
    builder_consume.setPurchaseToken(fToken);
    ConsumeParams fetchConsumeRequest= builder_consume.build();

    mBillingClient.consumeAsync(fetchConsumeRequest, listener);
  }

  //check if a given SKU is already in the players inventory
  public Purchase alreadyOwnSKU(String sku)
  {
    // Returns the first inventory entry whose SKU matches case-insensitively, or null. The
    // inventory only holds what QueryPurchases has added, so a purchase not yet queried also gives
    // null.
    Purchase alreadyOwnedPurchase=null;
    try
    {
      if(mOwnedPurchases!=null)
      {
        for(Purchase purchase : mOwnedPurchases)
        {
          if(purchase.getSku().compareToIgnoreCase(sku)==0)
          {
            alreadyOwnedPurchase=purchase;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.d(TAG, Log.getStackTraceString(e.getCause().getCause()));
    }

    return alreadyOwnedPurchase;
  }

  /**
   * Removal is by Purchase equality and affects only the local list; a later QueryPurchases adds
   * the purchase back if the store still reports it.
   */
  public boolean removePurchaseFromInventory(Purchase fPurchase)
  {
    boolean didRemove=false;
    if(mOwnedPurchases.contains(fPurchase))
    {
      mOwnedPurchases.remove(fPurchase);
      didRemove=true;
    }

    return didRemove;
  }

  //update the current inventory of owned SKUs
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
  {

    if(DEBUG)
    {
      Log.d(TAG,"onPurchasesUpdated for "+billingResult.getResponseCode());
    }

    // A non-null list is sorted purchase by purchase under the single batch result code. A null
    // list means no purchase object came back, so the result is tied to mCurrentPurchase instead.
    if (purchases != null)
    {
      for (Purchase purchase : purchases)
      {
        if(DEBUG)
        {
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
          String dateString = sdf.format(purchase.getPurchaseTime());

          Log.d(TAG,"onPurchasesUpdated: sku:"+purchase.getSku()+" state:"+purchase.getPurchaseState()+" date:"+dateString+" isAck:"+purchase.isAcknowledged());
        }

        String transactionID="";

        // The transaction ID is read but not removed here; a successful consumePurchase removes
        // it.
        if(mTransactionIDSku.containsKey(purchase.getSku())==true)
        {
          transactionID=mTransactionIDSku.get(purchase.getSku());
        }

        if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK)
        {
          // A purchase that is purchased but not yet acknowledged gets a JSON receipt holding
          // token, SKU, order ID, transaction ID, time, state and package name. If building the
          // JSON throws, the receipt stays empty, but the Purchase object (34) and the response
          // are still delivered.
          if((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)&&(purchase.isAcknowledged()==false))
          {
            if(DEBUG)
            {
              Log.d(TAG,"onPurchasesUpdated: Purchased state, handle acknowleding");
            }

            JSONObject innerJson = new JSONObject();
            String innerJsonStr="";
            try
            {
              innerJson.put("purchaseToken", purchase.getPurchaseToken());
              innerJson.put("sku", purchase.getSku());
              innerJson.put("orderID", purchase.getOrderId());
              innerJson.put("transactionID", transactionID);
              innerJson.put("time", purchase.getPurchaseTime());
              innerJson.put("state", purchase.getPurchaseState());
              innerJson.put("packageName", mActivity.getApplicationContext().getPackageName());
              innerJsonStr=innerJson.toString();

            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }

            CDAndroidNativeCalls.deliverObject(34, purchase);
            CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, purchase.getSku(), innerJsonStr);
          }
          else if((purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)||(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE))
          {
            if(DEBUG)
            {
              Log.d(TAG,"onPurchasesUpdated: Pending state, asking server for confirmation");
            }

            // Pending and unspecified purchases are reported with the fixed code 9 in place of the
            // result code, and with no receipt.
            CDAndroidNativeCalls.deliverPurchaseResponse(9, transactionID, purchase.getSku(), "");//#TODO - in progress should also handle transaction id and other Sku data
          }
          else if(purchase.isAcknowledged()==true)
          {
            //add purchase to entitlements list (already acknowledged)
            mEntitlementPurchaseList.add(purchase);

            // An acknowledged purchase is only stored as an entitlement here; nothing is delivered
            // until requestEntitlements runs.
            if(DEBUG)
            {
              Log.d(TAG,"onPurchasesUpdated, already ackd:"+purchase.getSku());
            }
          }
          else
          {
            if(DEBUG)
            {
              Log.d(TAG,"onPurchasesUpdated, unknown purchase state");
            }
          }
        }
        else if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
          // This branch mirrors the OK branch, with one difference: an acknowledged, already-owned
          // purchase is neither stored nor reported.
          if((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)&&(purchase.isAcknowledged()==false))
          {
            if(DEBUG)
            {
              Log.d(TAG,"onPurchasesUpdated: Purchased state, handle acknowleding");
            }

            JSONObject innerJson = new JSONObject();
            String innerJsonStr="";
            try
            {
              innerJson.put("purchaseToken", purchase.getPurchaseToken());
              innerJson.put("sku", purchase.getSku());
              innerJson.put("orderID", purchase.getOrderId());
              innerJson.put("transactionID", transactionID);
              innerJson.put("time", purchase.getPurchaseTime());
              innerJson.put("state", purchase.getPurchaseState());
              innerJson.put("packageName", mActivity.getApplicationContext().getPackageName());
              innerJsonStr=innerJson.toString();

            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }

            //already owned and not yet acknowledged: report as a completed purchase
            CDAndroidNativeCalls.deliverObject(34, purchase);
            // 0 matches BillingResponseCode.OK, the code the OK branch passes, so the native side
            // cannot tell this case from a fresh purchase.
            CDAndroidNativeCalls.deliverPurchaseResponse(0, transactionID, purchase.getSku(), innerJsonStr);
          }
          else if((purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)||(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE))
          {
            if(DEBUG)
            {
              Log.d(TAG,"onPurchasesUpdated: Pending state, asking server for confirmation");
            }

            CDAndroidNativeCalls.deliverPurchaseResponse(9, transactionID, purchase.getSku(), "");//#TODO - in progress should also handle transaction id and other Sku data
          }
        }
        else if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.USER_CANCELED)
        {
          // The cancelled, error and fallback branches differ only in logging; each passes the raw
          // result code with an empty receipt.
          CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, purchase.getSku(), "");
        }
        else if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.ERROR)
        {
          if(DEBUG)
          {
            Log.d(TAG,"onPurchasesUpdated: Error state");
          }

          CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, purchase.getSku(), "");
        }
        else
        {
          CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, purchase.getSku(), "");
        }
      }
    }
    else
    {
      // The transaction ID is taken and removed here, so the history lookup below runs with no
      // mapping for this SKU; it sends an empty ID either way.
      String transactionID="";
      if((mCurrentPurchase.length()>0)&&(mTransactionIDSku.containsKey(mCurrentPurchase)==true))
      {
        transactionID=mTransactionIDSku.get(mCurrentPurchase);
        mTransactionIDSku.remove(mCurrentPurchase);
      }

      if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED)
      {
        CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, mCurrentPurchase, "");
      }
      else if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
      {
        // getPurchaseHistory copies mCurrentPurchase before returning, so clearing the field right
        // after does not affect the asynchronous lookup.
        getPurchaseHistory();

      }
      else
      {
        CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, mCurrentPurchase, "");
      }

      // The field is reset after every null-list result, so the next flow starts clean.
      mCurrentPurchase="";
    }
  }

  /**
   * Acknowledges asynchronously, and the callback only logs, so success or failure never reaches
   * the native side from this class. Once acknowledged, the purchase falls into the entitlement
   * branch on later queries. Does nothing when the client is not ready or the purchase is null.
   */
  public void acknowledgePurchase(Purchase fPurchase, boolean fPrePurchase, int fTransactionID)
  {
    if(DEBUG)
    {
      Log.d(TAG,"acknowledgePurchase()");
    }

    if((mBillingClient ==null)||(mBillingClient.isReady()==false))
    {
      return;
    }

    if(fPurchase==null)
    {
      if(DEBUG)
      {
        Log.d(TAG,"acknowledgePurchase failed due to invalid purchase");
      }
      return;
    }

    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
    {
      @Override
      public void onAcknowledgePurchaseResponse(BillingResult billingResult)
      {
        if(DEBUG)
        {
          Log.d(TAG,"onAcknowledgePurchaseResponse for "+billingResult.getResponseCode());
        }
      }
    };

    AcknowledgePurchaseParams.Builder builder_ack_params = AcknowledgePurchaseParams.newBuilder();
    builder_ack_params.setPurchaseToken(fPurchase.getPurchaseToken());
    AcknowledgePurchaseParams fetchAckRequest= builder_ack_params.build();

    mBillingClient.acknowledgePurchase(fetchAckRequest, listener);
  }


  public void QueryPurchases()
  {
    if(DEBUG)
    {
      Log.d(TAG,"QueryPurchases():");
    }

    // The query runs synchronously, and its BillingResult is later passed on unchanged to
    // QueryOnPurchasesUpdated.
    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

    // A result other than OK returns with no delivery, leaving mCurrentPurchase and the flag
    // unchanged.
    if((mBillingClient ==null)||(result.getResponseCode()!=BillingClient.BillingResponseCode.OK))
    {
      return;
    }

    if(result.getPurchasesList().size()==0)
    {
      if(DEBUG)
      {
        Log.d(TAG,"no items found on the inventory");
      }

      // The first empty result delivers an empty string under 4, once per instance.
      if(bDidCallQueryPurchase==false)
      {
        CDAndroidNativeCalls.deliverString(4, "");

        bDidCallQueryPurchase=true;
      }
      else
      {
        // On later calls, an empty inventory while a flow is pending is treated as a cancellation:
        // the transaction ID is taken and removed, USER_CANCELED is delivered, and the current
        // purchase is cleared.
        if(mCurrentPurchase.length()>0)
        {
          String transactionID="";
          if(mTransactionIDSku.containsKey(mCurrentPurchase)==true)
          {
            transactionID=mTransactionIDSku.get(mCurrentPurchase);
            mTransactionIDSku.remove(mCurrentPurchase);
          }

          CDAndroidNativeCalls.deliverPurchaseResponse(BillingClient.BillingResponseCode.USER_CANCELED, transactionID, mCurrentPurchase, "");

          mCurrentPurchase="";
        }
      }
    }
    else
    {
      //for each SKU in the players inventory (from the store)
      for(Purchase purchase : result.getPurchasesList())
      {
        // The contains check keeps repeated queries from adding the same purchase to the inventory
        // twice.
        if(mOwnedPurchases.contains(purchase)==false)
        {
          mOwnedPurchases.add(purchase);
        }

      }

      // The new inventory entries are then sorted like a purchase update, so receipts and
      // entitlements come from the same rules.
      QueryOnPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }
  }

  /**
   * Applies the OK-branch rules of onPurchasesUpdated, but only for an OK result with a non-null
   * list; any other input does nothing. Unlike that method, it has no already-owned, cancel or
   * error handling.
   */
  public void QueryOnPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
  {

    if(DEBUG)
    {
      Log.d(TAG,"QueryOnPurchasesUpdated for "+billingResult.getResponseCode());
    }

    if((billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK)&&(purchases != null))
    {
      for (Purchase purchase : purchases)
      {
        if(DEBUG)
        {
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
          String dateString = sdf.format(purchase.getPurchaseTime());

          Log.d(TAG,"QueryOnPurchasesUpdated: sku:"+purchase.getSku()+" state:"+purchase.getPurchaseState()+" date:"+dateString+" isAck:"+purchase.isAcknowledged());
        }

        if((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)&&(purchase.isAcknowledged()==false))
        {
          if(DEBUG)
          {
            Log.d(TAG,"QueryOnPurchasesUpdated: Purchased state, handle acknowleding");
          }
          // The lookup happens inside the branch, so purchases that end up as entitlements never
          // touch the map.
          String transactionID="";
          if(mTransactionIDSku.containsKey(purchase.getSku())==true)
          {
            transactionID=mTransactionIDSku.get(purchase.getSku());
          }

          JSONObject innerJson = new JSONObject();
          String innerJsonStr="";
          try
          {
            innerJson.put("purchaseToken", purchase.getPurchaseToken());
            innerJson.put("sku", purchase.getSku());
            innerJson.put("orderID", purchase.getOrderId());
            innerJson.put("transactionID", transactionID);
            innerJson.put("time", purchase.getPurchaseTime());
            innerJson.put("state", purchase.getPurchaseState());
            innerJson.put("packageName", mActivity.getApplicationContext().getPackageName());
            innerJsonStr=innerJson.toString();

          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }

          // Receipts here go out with the query's own code, which the caller has already checked
          // is OK.
          CDAndroidNativeCalls.deliverObject(34, purchase);
          CDAndroidNativeCalls.deliverPurchaseResponse(billingResult.getResponseCode(), transactionID, purchase.getSku(), innerJsonStr);
        }
        else if((purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)||(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE))
        {
          if(DEBUG)
          {
            Log.d(TAG,"QueryOnPurchasesUpdated: Pending state, asking server for confirmation");
          }

          String transactionID="";
          if(mTransactionIDSku.containsKey(purchase.getSku())==true)
          {
            transactionID=mTransactionIDSku.get(purchase.getSku());
          }

          // As in the update path, pending purchases are reported with code 9 and no receipt.
          CDAndroidNativeCalls.deliverPurchaseResponse(9, transactionID, purchase.getSku(), "");//#TODO - in progress should also handle transaction id and other Sku data
        }
        else if(purchase.isAcknowledged()==true)
        {
          //add purchase to entitlements list (already acknowledged)
          mEntitlementPurchaseList.add(purchase);

          if(DEBUG)
          {
            Log.d(TAG,"QueryOnPurchasesUpdated, already ackd:"+purchase.getSku());
          }
        }
        else
        {
          if(DEBUG)
          {
            Log.d(TAG,"QueryOnPurchasesUpdated, unknown purchase state");
          }
        }
      }
    }
  }

  /**
   * History records are matched to the SKU in mCurrentPurchase when the lookup is asked, with a
   * case-sensitive equals, unlike startTransaction. Every matching record is reported with
   * ITEM_ALREADY_OWNED and an empty transaction ID, then consumed so the SKU can be bought again.
   * Its receipt carries only token, SKU, time and package name.
   */
  public void getPurchaseHistory()
  {
    //look up the already owned item in the purchase history and report it
    final String currentPurchase=mCurrentPurchase;
    // The callback runs after getPurchaseHistory returns, which is why it compares against the
    // captured copy instead of the field.
    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener()
    {
      @Override
      public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords)
      {
        if((billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK)&&(purchaseHistoryRecords != null))
        {
          for (PurchaseHistoryRecord purchase : purchaseHistoryRecords)
          {
            if(currentPurchase.equals(purchase.getSku()))
            {
              if(DEBUG)
              {
                Log.d(TAG, "purchaser history for Purchase " + purchase.getSku() + " - " + purchase.getPurchaseTime());
              }

              JSONObject innerJson = new JSONObject();
              String innerJsonStr="";
              try
              {
                // Unlike the other receipts, this one carries no order ID, transaction ID or
                // state, since it is built from a history record.
                innerJson.put("purchaseToken", purchase.getPurchaseToken());
                innerJson.put("sku", purchase.getSku());
                innerJson.put("time", purchase.getPurchaseTime());
                innerJson.put("packageName", mActivity.getApplicationContext().getPackageName());
                innerJsonStr=innerJson.toString();

              }
              catch (JSONException e)
              {
                e.printStackTrace();
              }

              //send receipt to the front end
              CDAndroidNativeCalls.deliverObject(34, purchase);
              CDAndroidNativeCalls.deliverPurchaseResponse(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "", purchase.getSku(), innerJsonStr);

              // Each matching record is consumed right after being reported; that consume result
              // is only logged.
              internalConsumePurchase(purchase.getPurchaseToken());
            }

          }
        }
      }
    });
  }

}
