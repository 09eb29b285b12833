/*
 * Checks the Mixpanel glue against the real library by reading its SQLite queue. start points
 * every endpoint at a local port, turns off the decide checker and view crawler through meta-data,
 * and only then starts the game; NoServerLookup removes the startup DNS check. rows reads the data
 * column of one table ordered by _id, while events and people poll until the library's background
 * writes appear. The tests cover super properties and custom dimensions, login, timed events, a
 * push campaign opened through onNewIntent, people updates, $app_open timing and identity without
 * a player id.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorralio.mynba2k21.firebase.CDFCMService;
import com.google.firebase.messaging.RemoteMessage;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.HttpService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 12: the game's Mixpanel calls reach the real library, read back from its queue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MixpanelTest.NoServerLookup.class)
public class MixpanelTest {
  /**
   * MixpanelAPI.getInstance with this token returns the instance the glue uses.
   */
  private static final String TOKEN = "t0k3n";

  /** The library looks its servers' names up in DNS when it starts; the test host does not. */
  @Implements(HttpService.class)
  public static class NoServerLookup {
    /**
     * An empty body turns the blocked-server check into a no-op.
     */
    @Implementation
    protected void checkIsMixpanelBlocked() {}
  }

  private StaticLibLoader game;
  private CDMixPanelGlue glue;
  private final Instrumentation host = InstrumentationRegistry.getInstrumentation();

  @Before
  public void start() {
    Bundle meta = shadowOf(host.getTargetContext().getPackageManager())
        .getInternalMutablePackageInfo("com.dorralio.mynba2k21").applicationInfo.metaData;
    for (String k : new String[] {"Events", "People", "Groups", "Decide"}) {
      meta.putString("com.mixpanel.android.MPConfig." + k + "Endpoint", "http://127.0.0.1:9/");
    }
    meta.putBoolean("com.mixpanel.android.MPConfig.DisableDecideChecker", true);
    meta.putBoolean("com.mixpanel.android.MPConfig.DisableViewCrawler", true);
    // The meta-data must be written before the game starts, or the library never reads it.
    game = Game.start();
    glue = game.mMixPanelGlue;
  }

  private List<JSONObject> rows(String table) throws Exception {
    List<JSONObject> rows = new ArrayList<>();
    // Opened read-only, so the test never changes the library's queue.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(game.getDatabasePath("mixpanel").getPath(),
            null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.query(table, new String[] {"data"}, null, null, null, null, "_id")) {
      while (c.moveToNext()) {
        rows.add(new JSONObject(c.getString(0)));
      }
    } catch (SQLiteException e) {
      // not written yet
    }
    return rows;
  }

  /** Properties of the queued events of that name, once there are at least n of them. */
  private List<JSONObject> events(String name, int n) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    // At most 100 rounds of idle plus 100 ms, about 10 s; found is cleared each round so rows are
    // not counted twice.
    for (int i = 0; i < 100 && found.size() < n; i++) {
      Game.idle();
      Thread.sleep(100);
      found.clear();
      for (JSONObject row : rows("events")) {
        if (name.equals(row.getString("event"))) {
          found.add(row.getJSONObject("properties"));
        }
      }
    }
    return found;
  }

  /**
   * Matches on a substring of the whole row's JSON and fails after about 10 s.
   */
  private JSONObject people(String text) throws Exception {
    for (int i = 0; i < 100; i++) {
      Game.idle();
      for (JSONObject row : rows("people")) {
        if (row.toString().contains(text)) {
          return row;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("not queued: " + text);
  }

  @Test
  public void tracksSessionPeopleAndPushCampaign() throws Exception {
    // Added before the session starts; the assertion below expects it to be a super property once
    // startSession runs.
    glue.addCustomDimension(1, "team", "red");
    glue.trackEvent("early", null);
    glue.startSession(TOKEN);
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(game, TOKEN);
    assertEquals("red", mixpanel.getSuperProperties().getString("team"));
    glue.setCustomDimension(1, "blue");
    glue.registerSuperProperties(TOKEN, "mode", "pro");
    assertEquals("blue", mixpanel.getSuperProperties().getString("team"));
    assertEquals("pro", mixpanel.getSuperProperties().getString("mode"));

    // The data uses the mp_ keys the library reads; the resulting notification's content intent is
    // later delivered as a tap.
    CDFCMService push = Robolectric.buildService(CDFCMService.class).create().get();
    push.onMessageReceived(new RemoteMessage.Builder("game").addData("mp_message", "Hi")
        .addData("mp_campaign_id", "12").addData("mp_message_id", "34").build());
    Notification n = shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // Pause, new intent, resume mirrors tapping the notification while the game is in the
    // background; one $campaign_received is expected, with campaign_id 12 and message_id 34 stored
    // as numbers.
    host.callActivityOnPause(game);
    host.callActivityOnNewIntent(game, tap);
    host.callActivityOnResume(game);
    glue.trackEvent("before_login", null);
    // The player id is set before "match", so that event's distinct_id is p1.
    glue.setPlayerID("p1");
    Bundle values = new Bundle();
    values.putInt("score", 5);
    glue.trackEvent("match", values);
    // timeEvent followed by a track of the same name adds $duration to the event.
    glue.timeEvent("round");
    glue.trackEvent("round", null);

    assertTrue(events("round", 1).get(0).has("$duration"));
    JSONObject match = events("match", 1).get(0);
    // The int value 5 is queued as the string "5".
    assertEquals("5", match.get("score"));
    assertEquals("p1", match.get("distinct_id"));
    List<JSONObject> campaigns = events("$campaign_received", 1);
    assertEquals(1, campaigns.size());
    assertEquals(12, campaigns.get(0).get("campaign_id"));
    assertEquals(34, campaigns.get(0).get("message_id"));
    assertEquals("push", campaigns.get(0).get("message_type"));
    assertTrue(events("early", 0).isEmpty());

    // The purchase becomes a people $append to $transactions with $amount 2.5 and the bundle's
    // values.
    glue.trackPurchase(2.5, values);
    glue.setProfileString("name", "Ann");
    glue.setProfileValue("level", 3);
    glue.setPushNotificationID("ptok");
    JSONObject charge = people("$transactions").getJSONObject("$append").getJSONObject("$transactions");
    assertEquals(2.5, charge.getDouble("$amount"), 0);
    assertEquals("5", charge.get("score"));
    assertEquals("Ann", people("\"name\"").getJSONObject("$set").get("name"));
    assertEquals(3, people("\"level\"").getJSONObject("$set").get("level"));
    // The push token is merged into $android_devices with $union under distinct id p1.
    assertEquals("ptok", people("ptok").getJSONObject("$union").getJSONArray("$android_devices").get(0));
    assertEquals("p1", people("ptok").get("$distinct_id"));
  }

  @Test
  public void timesAppOpenOncePerForegroundSpan() throws Exception {
    glue.startSession(TOKEN);
    // Stop, start, stop: two $app_open events, the first without $duration and the second with it,
    // and no Session super property remains.
    host.callActivityOnStop(game);
    host.callActivityOnStart(game);
    host.callActivityOnStop(game);
    List<JSONObject> opens = events("$app_open", 2);
    assertEquals(2, opens.size());
    assertFalse(opens.get(0).has("$duration"));
    assertTrue(opens.get(1).has("$duration"));
    assertFalse(MixpanelAPI.getInstance(game, TOKEN).getSuperProperties().has("Session"));
  }

  @Test
  public void emptyLoginIdentifiesPeopleByDistinctId() throws Exception {
    glue.startSession(TOKEN);
    // With a null player id, people updates fall back to the library's own distinct id.
    glue.setPlayerID(null);
    glue.setProfileString("name", "Ann");
    assertEquals(MixpanelAPI.getInstance(game, TOKEN).getDistinctId(), people("Ann").get("$distinct_id"));
  }
}
