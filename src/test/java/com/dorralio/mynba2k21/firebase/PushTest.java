/*
 * Exercises CDFCMService, the Firebase messaging service. It forwards new push tokens to the
 * engine and turns data messages into notifications whose tap intent opens StaticLibLoader with
 * the message fields as extras. Silent "icon" messages instead switch which launcher alias is
 * enabled. start() gives each test the game and a fresh service, and message() builds messages
 * from key and value pairs. The icon switch is expected to happen after onMessageReceived returns,
 * so iconOnceSet polls for it.
 */
package com.dorralio.mynba2k21.firebase;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k21.Game;
import com.dorralio.mynba2k21.R;
import com.dorralio.mynba2k21.StaticLibLoader;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 and 14: push token, push notifications and the launcher icon switch. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private StaticLibLoader game;
  private CDFCMService service;

  @Before
  public void start() {
    game = Game.start();
    service = Robolectric.buildService(CDFCMService.class).create().get();
  }

  private static RemoteMessage message(String... data) {
    RemoteMessage.Builder builder = new RemoteMessage.Builder("game");
    // Arguments are read as key, value pairs; an odd count throws on data[i + 1].
    for (int i = 0; i < data.length; i += 2) {
      builder.addData(data[i], data[i + 1]);
    }
    return builder.build();
  }

  private List<Notification> posted() {
    return shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  private int icon(String alias) {
    // The alias name is appended to the package, so "Icon1" names com.dorralio.mynba2k21.Icon1.
    return game.getPackageManager().getComponentEnabledSetting(
        new ComponentName(game, "com.dorralio.mynba2k21." + alias));
  }

  private int iconOnceSet(String alias) throws InterruptedException {
    // Waits up to 50 × 100 ms while the alias is still in its default state.
    for (int i = 0; i < 50 && icon(alias) == COMPONENT_ENABLED_STATE_DEFAULT; i++) {
      Thread.sleep(100);
    }
    return icon(alias);
  }

  @Test
  public void deliversTokenToEngine() {
    // The empty token is expected to be dropped, so only "tok" reaches the engine.
    service.onNewToken("");
    service.onNewToken("tok");
    assertEquals(Arrays.asList("deliverString(67, tok)"), Game.received("deliverString(67"));
  }

  @Test
  public void postsNotificationForDataMessage() {
    // mp_priority "low" must give PRIORITY_LOW and mp_channel_id picks the channel, while the
    // title "Game" is asserted though the message carries none.
    service.onMessageReceived(message("mp_message", "Hello", "mp_priority", "low",
        "mp_channel_id", "news", "deep_linking", "store", "mp_campaign_id", "12",
        "mp_message_id", "34", "url", "game://store"));
    Notification n = posted().get(0);
    assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Notification.PRIORITY_LOW, n.priority);
    assertEquals("news", n.getChannelId());
    assertEquals(R.mipmap.ic_silhouette, n.getSmallIcon().getResId());
    assertEquals(0xFFE65100, n.color);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // A tap must open StaticLibLoader, and the message's deep_linking value arrives under the
    // extra general_deep_linking.
    assertEquals(StaticLibLoader.class.getName(), tap.getComponent().getClassName());
    Bundle x = tap.getExtras();
    assertEquals("store 12 34 news game://store", x.getString("general_deep_linking") + " "
        + x.getString("mp_campaign_id") + " " + x.getString("mp_message_id") + " "
        + x.getString("mp_channel_id") + " " + x.getString("url"));
  }

  @Test
  public void eachTapCarriesItsOwnMessage() {
    service.onMessageReceived(message("mp_message", "A", "mp_campaign_id", "11", "url", "g://a"));
    service.onMessageReceived(message("mp_message", "B", "mp_campaign_id", "22", "url", "g://b"));
    // The third message goes through a second service instance, and its tap must still keep its
    // own extras.
    Robolectric.buildService(CDFCMService.class).create().get()
        .onMessageReceived(message("mp_message", "C", "mp_campaign_id", "33", "url", "g://c"));
    List<String> taps = new ArrayList<>();
    for (Notification n : posted()) {
      Bundle x = shadowOf(n.contentIntent).getSavedIntent().getExtras();
      taps.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
          + x.getString("mp_campaign_id") + " " + x.getString("url"));
    }
    // Sorted so the check does not depend on the order the notifications are listed in. If the
    // taps shared one PendingIntent, later extras would overwrite earlier ones and the list would
    // not match.
    Collections.sort(taps);
    assertEquals(Arrays.asList("A 11 g://a", "B 22 g://b", "C 33 g://c"), taps);
  }

  @Test
  public void defaultsAndMessageWithoutText() {
    // Without mp_message nothing is posted.
    service.onMessageReceived(message("mp_campaign_id", "12"));
    assertTrue(posted().isEmpty());
    // "urgent" must give PRIORITY_HIGH, and with no channel id the notification goes to
    // PUSH_CHANNEL_MISC.
    service.onMessageReceived(message("mp_message", "Hi", "mp_priority", "urgent"));
    assertEquals(Notification.PRIORITY_HIGH, posted().get(0).priority);
    assertEquals("PUSH_CHANNEL_MISC", posted().get(0).getChannelId());
  }

  @Test
  public void silentMessageSwitchesIcon() throws Exception {
    // Chosen_Icon "1" enables Icon1 and disables Icon0. The silent flag means no notification is
    // posted despite mp_message.
    service.onMessageReceived(message("mp_silent", "icon", "Chosen_Icon", "1", "mp_message", "Hi"));
    // Checked straight away, before the switch takes effect.
    assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, icon("Icon1"));
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, iconOnceSet("Icon1"));
    assertEquals(COMPONENT_ENABLED_STATE_DISABLED, icon("Icon0"));
    assertTrue(posted().isEmpty());
  }

  @Test
  public void iconIndexNotANumberOrNotListed() throws Exception {
    service.onMessageReceived(message("mp_silent", "icon", "Chosen_Icon", "one"));
    // A fixed wait, because an index that is not a number changes nothing and there is no state to
    // poll for.
    Thread.sleep(1500);
    assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, icon("Icon0"));
    assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, icon("Icon1"));
    // With index 7, Icon1 ends up disabled and Icon0 enabled.
    service.onMessageReceived(message("mp_silent", "icon", "Chosen_Icon", "7"));
    assertEquals(COMPONENT_ENABLED_STATE_DISABLED, iconOnceSet("Icon1"));
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, icon("Icon0"));
  }
}
