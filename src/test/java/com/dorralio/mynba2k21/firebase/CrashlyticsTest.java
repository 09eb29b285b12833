/*
 * Checks that CDFirebaseCrashlyticsGlue passes custom keys, log lines and the user id to
 * Crashlytics only once InitializeCrashlytics has run. It reads these back from the files
 * Crashlytics writes under its open-sessions folder, with http blocked by NoNetwork. session()
 * polls that folder and joins the named file from every session directory until the text appears
 * or about 100 tries pass.
 */
package com.dorralio.mynba2k21.firebase;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorralio.mynba2k21.Game;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: keys, log lines and the user id reach Crashlytics only after InitializeCrashlytics. */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
  static {
    NoNetwork.install();
  }

  /** Text of the named file in the open sessions, once it holds the given text. */
  private static String session(Application app, String name, String text) throws Exception {
    File dir = new File(app.getFilesDir(),
        ".com.google.firebase.crashlytics.files.v2:" + app.getPackageName() + "/open-sessions");
    // The result is empty if the text never shows up, so the assertions then fail on an empty
    // string.
    String found = "";
    for (int i = 0; i < 100 && !found.contains(text); i++) {
      Game.idle();
      Thread.sleep(100);
      // Reset each pass so content read earlier is not counted twice.
      found = "";
      File[] sessions = dir.listFiles();
      // listFiles gives null while the folder does not exist yet, which ends the inner loop at
      // once.
      for (int s = 0; sessions != null && s < sessions.length; s++) {
        File file = new File(sessions[s], name);
        if (file.exists()) {
          // ISO_8859_1 maps every byte to one character, so any file content reads without
          // decoding errors.
          found += new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
        }
      }
    }
    return found;
  }

  @Test
  public void callsReachCrashlyticsOnlyAfterInit() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FirebaseApp.initializeApp(app);
    CDFirebaseCrashlyticsGlue glue = Game.start().mFirebaseCrashlyticsGlue;
    // These three calls come before InitializeCrashlytics, and none of their values may appear in
    // the session files.
    glue.AddCustomKey("early", "1");
    glue.AddToLogBuffer("early line");
    glue.SetCrashlyticsUserIdentifier("early id");
    glue.InitializeCrashlytics();
    glue.AddCustomKey("team", "red");
    glue.AddToLogBuffer("line one");
    glue.SetCrashlyticsUserIdentifier("u1");

    // An exact match, so the "early" key must be absent from the keys file.
    assertEquals("{\"team\":\"red\"}", session(app, "keys", "team"));
    assertEquals("{\"userId\":\"u1\"}", session(app, "user-data", "u1"));
    String log = session(app, "userlog", "line one");
    assertTrue(log.contains("line one"));
    assertFalse(log.contains("early"));
  }
}
