/*
 * Wraps Firebase Analytics for an activity. onCreate obtains the analytics instance only when the
 * activity has an intent. The tracking methods send events through that instance and do nothing
 * while it is null. The other lifecycle hooks and startSession only write debug logs.
 */
package com.dorralio.mynba2k21.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

// If Firebase analytics is needed, it can be initialized, and interacted with.
public class CDFirebaseAnalyticsGlue {
    private static final boolean DEBUG = true;
    private static final String TAG = "CDFirebaseAnalyticsGlue";

    private Activity mActivity;
    /**
     * Stays null until onCreate runs with an activity that has an intent; both tracking methods
     * check for this.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public void onCreate(final Activity activity, final Bundle bundle) {
        if (DEBUG) Log.d(TAG, "onCreate()");

        mActivity = activity;
        // When the activity has no intent, no analytics instance is obtained and later events are
        // skipped.
        if (null != mActivity.getIntent()) {
            if (DEBUG) Log.d(TAG, "onCreate() with new intent: " + mActivity.getIntent().toString());
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        }
    }

    public void onStart(final Activity activity) {
        if (DEBUG) Log.d(TAG, "onStart()");

    }

    public void onNewIntent(final Activity activity, final Intent intent) {
        if (DEBUG) Log.d(TAG, "onNewIntent() Intent: " + activity.getIntent().toString());
    }

    public void onResume() {
        if (DEBUG) Log.d(TAG, "onResume()");



    }

    public void onPause() {
        if (DEBUG) Log.d(TAG, "onPause()");


    }

    public void onStop() {
        if (DEBUG) Log.d(TAG, "onStop()");

    }

    public void startSession(final String token) {
        if (DEBUG) Log.d(TAG, "startSession(\"" + token + "\")");

    }

    public void trackEvent(final String eventName, final Bundle details) {
        if (DEBUG) {
            if (null != details) {
                Log.d(TAG, "trackEvent(" + eventName + ", " + details.toString() + ")");
            } else {
                Log.d(TAG, "trackEvent(" + eventName + ", null)");
            }
        }

        // Events sent before a successful onCreate are silently dropped.
        if (null != mFirebaseAnalytics) {
            if (null != details) {
                mFirebaseAnalytics.logEvent(eventName, details);
            } else {
                mFirebaseAnalytics.logEvent(eventName, null);
            }
        }
    }

    /**
     * Logs a single purchase event built only from the price, with the currency fixed to USD.
     */
    public void trackPurchase(final double price, final Bundle details) {
        if (DEBUG) {
            if (null != details) {
                Log.d(TAG, "trackPurchase(" + price + ", " + details.toString() + ")");
            } else {
                Log.d(TAG, "trackPurchase(" + price + ", null)");
            }
        }


        // firebase analytics requires the bundle to be structured in a specific way
        final Bundle bundle = new Bundle();

        // all of the details are basically thrown away.
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        // trackPurchase(4.99, details) therefore logs a purchase with value 4.99 and currency USD.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);

        if (null != mFirebaseAnalytics) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
        }
    }
}
