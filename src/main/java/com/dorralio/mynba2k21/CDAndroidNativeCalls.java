package com.dorralio.mynba2k21;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;

/**
 * The game engine's entry points. They are implemented by the native game library that
 * StaticLibLoader loads; the channel id tells the engine what each value is.
 */
public class CDAndroidNativeCalls {
    public static native void deliverBoolean(int id, boolean value);

    public static native void deliverString(int id, String value);

    public static native void deliverObject(int id, Object value);

    public static native void deliverBundle(int id, Bundle value);

    public static native void deliverPurchaseItemDescription(String description, String store, String price,
        String sku, String extra, String title, String priceAmountMicros, String currencyCode);

    public static native void deliverPurchaseResponse(int responseCode, String transactionID, String sku,
        String receipt);

    public static native void deliverConsumptionResponse(int responseCode, String transactionID, String sku,
        Purchase purchase, boolean prePurchaseConsumption, int transaction);
}
