/*
 * Gates Crashlytics calls behind a static flag that InitializeCrashlytics sets after enabling
 * collection. Custom keys, log lines and the user id passed before that call are dropped. The flag
 * and the stored activity are static, so they are shared by every instance.
 */
package com.dorralio.mynba2k21.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CDFirebaseCrashlyticsGlue {
  private static final boolean DEBUG = false;

  private final String TAG = CDFirebaseCrashlyticsGlue.class.getSimpleName();

  private static Activity mActivity;
  /**
   * Because this is static, initializing through any one instance enables reporting for all of
   * them.
   */
  private static boolean IsCrashlyticsInitialized = false;

  public void onCreate(final Activity activity, final Bundle bundle) {
    mActivity = activity;
  }

  public void InitializeCrashlytics() {
    // Collection must be enabled before the other methods forward anything; until then they return
    // without effect.
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    IsCrashlyticsInitialized = true;
  }

  public void AddCustomKey(final String Name, final String Value) {
    if (IsCrashlyticsInitialized) {
      FirebaseCrashlytics.getInstance().setCustomKey(Name, Value);
    }
  }

  public void AddToLogBuffer(final String LogMessage) {
    if (IsCrashlyticsInitialized) {
      FirebaseCrashlytics.getInstance().log(LogMessage);
    }
  }

  public void SetCrashlyticsUserIdentifier(final String UserIdentifier) {
    if (IsCrashlyticsInitialized) {
      FirebaseCrashlytics.getInstance().setUserId(UserIdentifier);
    }
  }
}
