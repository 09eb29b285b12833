/*
 * Connects the app's activity lifecycle and game-side calls to one Mixpanel analytics instance.
 * Nothing is sent until startSession, run on the UI thread, gets the instance and sets
 * sessionIntegrated; until then every tracking and profile call is dropped, and only
 * addCustomDimension keeps its data, which startSession later registers as super properties.
 * onStart and onStop bracket a timed "$app_open" event, using a "Session" super property as the
 * marker. onResume saves push campaign and message IDs from the intent extras once onCreate or
 * onNewIntent has raised a flag, and trackEvent reports them once, after setPlayerID has run.
 */
package com.dorralio.mynba2k21;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.SuperPropertyUpdate;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CDMixPanelGlue {
    private static final String TAG = CDMixPanelGlue.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Activity mActivity = null;
    /**
     * Becomes true only when startSession's runnable finishes without an exception; every method
     * that touches mMixpanel checks it first, because mMixpanel stays null until then.
     */
    private boolean sessionIntegrated = false;
    /**
     * Keyed by dimension index, so startSession registers dimensions in ascending index order;
     * each name here looks up its current value in customDimensionValues.
     */
    private TreeMap<Integer, String> customDimensionNames = null;
    private HashMap<String, String> customDimensionValues = null;
    private MixpanelAPI mMixpanel = null;

    /**
     * Raised by onCreate and onNewIntent and lowered by onResume once the extras have been read,
     * so one intent is only read once.
     */
    public boolean mNewIntentCalled = false;
    public boolean mPlayerIDSet = false;

    /**
     * The IDs are kept as strings from the extras; trackEvent parses them as ints, sends them,
     * then sets both back to null.
     */
    public String mMixpanelCampaignID = null;
    public String mMixpanelMessageID = null;

    public void onCreate(Activity a, Bundle instanceState) {
        mActivity = a;
        // If running in app from Mixpanel Push then will not get OnNewIntent instead get OnCreate with Intent data
        if (mActivity.getIntent() != null)
            mNewIntentCalled = true;
    }

    public void onStart(Activity a) {
        // The "Session" super property marks a timer that has already started, so a second onStart
        // with no onStop in between does not restart it.
        if (sessionIntegrated && !mMixpanel.getSuperProperties().has("Session")) {
            // Mixpanel adds the elapsed time to the next track of the same name, which onStop
            // sends.
            mMixpanel.timeEvent("$app_open");
            JSONObject params = new JSONObject();
            try
            {
                params.put("Session", true);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Unable to add super properties to JSONObject", e);
            }

            mMixpanel.registerSuperProperties(params);
        }
    }

    public void onNewIntent(Activity a, Intent i) {
        mNewIntentCalled = true;
    }

    /**
     * Needs onCreate to have run first, because mActivity is only set there.
     */
    public void onResume() {
        Intent intent = mActivity.getIntent();
        // Only read the intent data after a new intent has arrived
        if (intent != null && mNewIntentCalled) {
            // If push notification was clicked then will need save the Intent data
            if (intent.getExtras() != null) {
                // Each ID is copied only when its key is present, so a missing key keeps whatever
                // value was stored before.
                if (intent.getExtras().containsKey("mp_campaign_id"))
                    mMixpanelCampaignID = intent.getExtras().getString("mp_campaign_id");
                if (intent.getExtras().containsKey("mp_message_id"))
                    mMixpanelMessageID = intent.getExtras().getString("mp_message_id");
            }
            mNewIntentCalled = false;
        }
    }

    public void onPause() {
        if (sessionIntegrated)
            mMixpanel.flush();
    }

    public void onStop() {
        if (sessionIntegrated) {
            // Tracking "$app_open" ends the timer begun in onStart; removing "Session" lets the
            // next onStart begin a new timer, and flush sends the queued events.
            mMixpanel.track("$app_open");
            mMixpanel.unregisterSuperProperty("Session");
            mMixpanel.flush();
        }
    }

    /**
     * Both maps are created on first use; the name is stored by index and the value by name.
     * Example: addCustomDimension(2, "Tier", "Gold") before the session only stores the pair, and
     * startSession then registers {"Tier":"Gold"}; after the session has started, the value is
     * also pushed through setCustomDimension.
     */
    public void addCustomDimension(int index, String name, String value) {
        if (customDimensionNames == null)
            customDimensionNames = new TreeMap<Integer, String>();
        if (customDimensionValues == null)
            customDimensionValues = new HashMap<String, String>();

        customDimensionNames.put(index, name);
        customDimensionValues.put(name, value);

        if (sessionIntegrated == true)
            setCustomDimension(index, value);
    }

    public void setCustomDimension(int index, String value) {
        // Both maps are created together in addCustomDimension, so a non-null value map means the
        // name map exists as well. An index never passed to addCustomDimension has no name and is
        // ignored.
        if (customDimensionValues != null){
            final String dimensionName = customDimensionNames.get(index);
            if (dimensionName != null) {
                customDimensionValues.put(dimensionName, value);
                if (sessionIntegrated == true) {
                    // The callback edits the stored super properties in place, so the new value
                    // goes with every later event.
                    mMixpanel.updateSuperProperties(new SuperPropertyUpdate() {
                        @Override
                        public JSONObject update(JSONObject jsonObject) {
                            try {
                                jsonObject.put(dimensionName, value);
                            } catch (JSONException e){
                                Log.e(TAG, "Can't write " + dimensionName + " super property", e);
                                e.printStackTrace();
                            }
                            return jsonObject;
                        }
                    });
                }
            }
        }
    }

    /**
     * The work is posted to the UI thread, so sessionIntegrated is still false when this method
     * returns, and calls made before the runnable runs are dropped.
     */
    public void startSession(final String mixPanelProjectToken) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                System.gc();
                System.runFinalization();
                System.gc();

                // Locks the object returned by LifeCycleEvents.getGameInstance(), the same lock
                // registerSuperProperties takes.
                synchronized (LifeCycleEvents.getGameInstance()) {
                    try {
                        mMixpanel = MixpanelAPI.getInstance(mActivity, mixPanelProjectToken);
                        if (customDimensionNames != null) {
                            String dimensionValue = null;

                            JSONObject params = new JSONObject();
                            // Walks names in index order and leaves out any dimension whose value
                            // is null.
                            for (String dimensionName : customDimensionNames.values()) {
                                dimensionValue = customDimensionValues.get(dimensionName);
                                if (dimensionValue != null)
                                    params.put(dimensionName, dimensionValue);

                            }

                            mMixpanel.registerSuperProperties(params);
                        }

                        // Reached only if nothing above threw, so a failed getInstance leaves the
                        // session off and all tracking calls skipped.
                        sessionIntegrated = true;
                    } catch (Exception e) {
                        Log.e(TAG, "getInstance() Exception: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Unlike the other calls, this neither checks nor sets sessionIntegrated: it gets the instance
     * for the given token and registers the single property on the UI thread.
     */
    public void registerSuperProperties(final String mixPanelProjectToken, final String dimensionName, final String dimensionValue) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.gc();
                System.runFinalization();
                System.gc();

                synchronized (LifeCycleEvents.getGameInstance()) {
                    try {
                        mMixpanel = MixpanelAPI.getInstance(mActivity, mixPanelProjectToken);
                        JSONObject params = new JSONObject();
                        params.put(dimensionName, dimensionValue);
                        mMixpanel.registerSuperProperties(params);
                    } catch (Exception e) {
                        Log.e(TAG, "getInstance() Exception: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void trackEvent(String eventName, Bundle values) {
        if (sessionIntegrated == true) {
            // If got a Push notification from Mixpanel then need to send extra event indicating it was opened or received
            if (mPlayerIDSet == true && mMixpanelCampaignID != null && mMixpanelMessageID != null) {
                JSONObject params = new JSONObject();
                try {
                    // The IDs are sent as numbers, for example "123" becomes 123.
                    params.put("campaign_id", Integer.valueOf(mMixpanelCampaignID).intValue());
                    params.put("message_id", Integer.valueOf(mMixpanelMessageID).intValue());
                    params.put("message_type", "push");

                    mMixpanel.track("$campaign_received", params);
                    mMixpanelCampaignID = null;
                    mMixpanelMessageID = null;

                    mMixpanel.flush();
                } catch (JSONException e) {
                    Log.e(TAG, "Error setting push notification property ", e);
                    e.printStackTrace();
                }
            }

            // With no bundle, params stays null and the event is tracked without properties.
            JSONObject params = null;
            if (values != null) {
                params = new JSONObject();
                for (String key : values.keySet()) {
                    try {
                        // Every value is sent as its toString text, so an Integer 5 is sent as
                        // "5".
                        params.put(key, values.get(key).toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "Error setting property \"" + key + "\"", e);
                        e.printStackTrace();
                    }
                }
            }
            mMixpanel.track(eventName, params);
        }
    }

    public void timeEvent(String eventName) {
        if (sessionIntegrated == true)
            mMixpanel.timeEvent(eventName);
    }

    /**
     * Records a charge of the given price on the People profile, with the bundle values as string
     * properties.
     */
    public void trackPurchase(double price, Bundle values){
        if (sessionIntegrated == true) {
            JSONObject params = new JSONObject();
            if (values != null) {
                for (String key : values.keySet()) {
                    try {
                        params.put(key, values.get(key).toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "Error setting property\"" + key + "\"", e);
                        e.printStackTrace();
                    }
                }
            }
            mMixpanel.getPeople().trackCharge(price, params);
        }
    }

    public void setPushNotificationID(String registrationId) {
        if (sessionIntegrated == true) {
            mMixpanel.getPeople().setPushRegistrationId(registrationId);
        }
    }

    public void setPlayerID(String loginID){
        if (sessionIntegrated == true) {
            // With a null or empty ID, the People profile takes the current distinct ID; otherwise
            // events and the profile are both identified by loginID. In both cases mPlayerIDSet
            // becomes true, which lets trackEvent send a pending campaign event.
            if (loginID == null || loginID.length() == 0) {
                mMixpanel.getPeople().identify(mMixpanel.getDistinctId());
            }
            else {
                mMixpanel.identify(loginID);
                mMixpanel.getPeople().identify(loginID);
            }

            mPlayerIDSet = true;
        }
    }

    public void setProfileString(String key, String value){
        if (sessionIntegrated == true) {
            mMixpanel.getPeople().set(key, value);
        }
    }

    public void setProfileValue(String key, long value){
        if (sessionIntegrated == true) {
            mMixpanel.getPeople().set(key, value);
        }
    }

    public boolean isSessionIntegrated() {
        return sessionIntegrated;
    }

    public void callFlush()
    {
        if( this.sessionIntegrated )
            mMixpanel.flush();
    }
}
