/*
 * Runs the game's activity. onCreate records this activity as the static instance, makes a
 * SurfaceView the whole content, builds five glue objects and hands each the activity and saved
 * state, creates two notification channels, and prepares the system text box. Each later lifecycle
 * callback calls the framework's super first, then forwards to only some of the glue objects:
 * purchase glue hears start, resume, stop, destroy and activity results; Mixpanel and Firebase
 * Analytics glue hear start, resume, pause, stop and new intents; asset delivery and Crashlytics
 * glue hear only onCreate.
 */
package com.dorralio.mynba2k21;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorralio.mynba2k21.firebase.CDFirebaseAnalyticsGlue;
import com.dorralio.mynba2k21.firebase.CDFirebaseCrashlyticsGlue;

/**
 * The game activity. It creates the glue objects that the engine calls, hands each the activity
 * and forwards the lifecycle to them. StaticLibLoader sets mHasNEON and mLibrariesLoaded.
 */
public class LifeCycleEvents extends FragmentActivity {
    public static boolean mHasNEON = false;
    public static boolean mLibrariesLoaded = false;
    /**
     * Overwritten by every onCreate and not cleared in onDestroy, so after destruction it still
     * points at that activity until another one is created.
     */
    private static LifeCycleEvents mGameInstance = null;

    /**
     * Null until onCreate runs; the lifecycle methods below dereference these without checks, so
     * they depend on onCreate having completed first.
     */
    public CDGooglePurchaseGlue mPurchaseGlue;
    public CDMixPanelGlue mMixPanelGlue;
    public CDGooglePlayAssetDeliveryGlue mAssetDeliveryGlue;
    public CDFirebaseAnalyticsGlue mFirebaseAnalyticsGlue;
    public CDFirebaseCrashlyticsGlue mFirebaseCrashlyticsGlue;

    private View mCurrentView;

    public static boolean isSharedLibraryLoaded() {
        return mLibrariesLoaded;
    }

    public static LifeCycleEvents getGameInstance() {
        return mGameInstance;
    }

    public View getCurrentView() {
        return mCurrentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any glue is built, so getGameInstance already returns this activity during
        // the glue onCreate calls below.
        mGameInstance = this;

        // The only child of the content view; getCurrentView hands this same object out.
        mCurrentView = new SurfaceView(this);
        setContentView(mCurrentView);

        // Each glue is constructed and its onCreate run at once, in this fixed order; an exception
        // from one stops the rest and aborts activity creation.
        mPurchaseGlue = new CDGooglePurchaseGlue();
        mPurchaseGlue.onCreate(this, savedInstanceState);
        mMixPanelGlue = new CDMixPanelGlue();
        mMixPanelGlue.onCreate(this, savedInstanceState);
        mAssetDeliveryGlue = new CDGooglePlayAssetDeliveryGlue();
        mAssetDeliveryGlue.onCreate(this, savedInstanceState);
        mFirebaseAnalyticsGlue = new CDFirebaseAnalyticsGlue();
        mFirebaseAnalyticsGlue.onCreate(this, savedInstanceState);
        mFirebaseCrashlyticsGlue = new CDFirebaseCrashlyticsGlue();
        mFirebaseCrashlyticsGlue.onCreate(this, savedInstanceState);

        // NotificationChannel exists only from Android 8.0 (API 26); older versions skip channel
        // setup entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // LOW shows the notification without sound; the HIGH channel below may sound and
            // appear as a heads-up banner.
            manager.createNotificationChannel(new NotificationChannel("NOTIFICATION_CHANNEL_PROGRESS",
                "Progress", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("PUSH_CHANNEL_MISC",
                "Notifications", NotificationManager.IMPORTANCE_HIGH));
        }

        CDAndroidSystemTextbox.PrepareFutureTextBox(this, R.layout.system_textbox, R.id.simpleEditText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // super must be called in every lifecycle override, or the framework throws
        // SuperNotCalledException.
        mPurchaseGlue.onStart(this);
        mMixPanelGlue.onStart(this);
        mFirebaseAnalyticsGlue.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPurchaseGlue.onResume();
        mMixPanelGlue.onResume();
        mFirebaseAnalyticsGlue.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMixPanelGlue.onPause();
        mFirebaseAnalyticsGlue.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPurchaseGlue.onStop();
        mMixPanelGlue.onStop();
        mFirebaseAnalyticsGlue.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only the purchase glue is told of destruction.
        super.onDestroy();
        mPurchaseGlue.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this one instead of the launch
        // intent; done before the glue sees it.
        setIntent(intent);
        mMixPanelGlue.onNewIntent(this, intent);
        mFirebaseAnalyticsGlue.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered; the request code is left for the purchase glue to
        // check.
        mPurchaseGlue.onActivityResult(this, requestCode, resultCode, data);
    }
}
