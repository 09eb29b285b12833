/*
 * Starts the game with Game.start and checks the static NEON and library flags, the static game
 * instance, and that each of the five glue objects' private mActivity points at this activity. It
 * then checks that the SurfaceView is the first content child, that the text box sits hidden in a
 * parent directly under content, that both notification channels exist, and that a native delivery
 * is recorded.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 1: Android starts StaticLibLoader; the game library loads and the glue is set up. */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
  @Test
  public void startsTheGame() throws Exception {
    // Sends log output to standard output so it shows in the test run.
    ShadowLog.stream = System.out;
    StaticLibLoader game = Game.start();

    assertTrue(LifeCycleEvents.mHasNEON);
    assertTrue(LifeCycleEvents.isSharedLibraryLoaded());
    assertSame(game, LifeCycleEvents.getGameInstance());
    for (Object glue : new Object[] {game.mPurchaseGlue, game.mMixPanelGlue, game.mAssetDeliveryGlue,
        game.mFirebaseAnalyticsGlue, game.mFirebaseCrashlyticsGlue}) {
      // getDeclaredField searches only the glue's own class, so mActivity must be declared there
      // and not in a superclass.
      Field activity = glue.getClass().getDeclaredField("mActivity");
      activity.setAccessible(true);
      assertSame(glue.getClass().getSimpleName(), game, activity.get(glue));
    }

    ViewGroup content = game.findViewById(android.R.id.content);
    assertSame(game.getCurrentView(), content.getChildAt(0));
    View textBox = game.findViewById(R.id.simpleEditText);
    assertSame(content, ((View) textBox.getParent()).getParent());
    assertEquals(View.GONE, ((View) textBox.getParent()).getVisibility());

    NotificationManager notifications = game.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel("NOTIFICATION_CHANNEL_PROGRESS"));
    assertNotNull(notifications.getNotificationChannel("PUSH_CHANNEL_MISC"));

    CDAndroidNativeCalls.deliverString(1, "hello engine");
    assertEquals("deliverString(1, hello engine)", Game.received().get(0));
  }
}
