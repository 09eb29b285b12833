/*
 * Sends an event and a purchase through the game's Firebase Analytics glue and reads them back
 * from the library's local SQLite database, with http blocked by NoNetwork. stored() polls that
 * database, decoding each stored event row into its name and parameter bundle until the event
 * named last appears or about 100 tries pass. The test then compares the stored parameters with
 * those it sent.
 */
package com.dorralio.mynba2k21.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Parcel;

import com.dorralio.mynba2k21.Game;
import com.dorralio.mynba2k21.StaticLibLoader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: events reach Firebase Analytics, which keeps them in its local database. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  static {
    // Runs once, before any test, so that no Firebase request can open a real connection.
    NoNetwork.install();
  }

  /** Name and parameters of each stored event, once one named last is stored. */
  private static Map<String, Bundle> stored(Application app, String last) throws Exception {
    Map<String, Bundle> events = new HashMap<>();
    // The loop stops as soon as the last event is present or after 100 tries of at least 100 ms
    // each.
    for (int i = 0; i < 100 && !events.containsKey(last); i++) {
      Game.idle();
      Thread.sleep(100);
      // Reopened read-only each pass, so rows written since the last pass are seen.
      try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
              app.getDatabasePath("google_app_measurement_local.db").getPath(), null,
              SQLiteDatabase.OPEN_READONLY);
          Cursor c = db.query("messages", new String[] {"entry"}, "type = ?", new String[] {"0"},
              null, null, null)) {
        while (c.moveToNext()) {
          Parcel p = Parcel.obtain();
          // unmarshall leaves the read position at the end, hence the reset to 0 before decoding.
          p.unmarshall(c.getBlob(0), 0, c.getBlob(0).length);
          p.setDataPosition(0);
          // The row is decoded in order: an object header, the event name string, one field
          // skipped by its size, then a nested object header and its bundle of parameters.
          SafeParcelReader.validateObjectHeader(p);
          String name = SafeParcelReader.createString(p, SafeParcelReader.readHeader(p));
          SafeParcelReader.readSize(p, SafeParcelReader.readHeader(p));
          SafeParcelReader.validateObjectHeader(p);
          // Keyed by name, so if an event is stored twice the one read last wins.
          events.put(name, SafeParcelReader.createBundle(p, SafeParcelReader.readHeader(p)));
          p.recycle();
        }
      } catch (SQLiteException e) {
        // not written yet
      }
    }
    return events;
  }

  @Test
  public void eventsAndPurchaseReachTheLibrary() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
    StaticLibLoader game = Game.start();
    Bundle details = new Bundle();
    details.putString("level", "7");
    game.mFirebaseAnalyticsGlue.trackEvent("level_up", details);
    // The test expects a purchase to be stored as an event named "purchase" with currency "USD"
    // and value 1.99.
    game.mFirebaseAnalyticsGlue.trackPurchase(1.99, details);

    // Waits for "purchase" because it is tracked last, after "level_up".
    Map<String, Bundle> events = stored(app, "purchase");
    assertEquals("7", events.get("level_up").getString("level"));
    assertEquals("USD", events.get("purchase").getString("currency"));
    assertEquals(1.99, events.get("purchase").getDouble("value"), 0);
  }
}
