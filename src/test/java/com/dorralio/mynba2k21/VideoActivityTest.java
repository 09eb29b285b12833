/*
 * Starts a video through CDVideoViewActivity.playVideo and checks the activity it launches. The
 * checks cover the path, a progress notification while loading, the start position, and chapter
 * jumps from the media controller's next and previous buttons with a toast per jump. They also
 * cover the position kept over pause, resume and recreation, and the loading dialog closing on
 * error below Android O. play() registers three chapters and captures the started intent, open()
 * builds the activity from it, and prepared() fires the VideoView's prepared callback, which must
 * come before positions are read.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 3: full-screen video with chapters. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
  /**
   * Kept so open() can rebuild the same activity from the intent playVideo started.
   */
  private Intent intent;
  private ActivityController<CDVideoViewActivity> video;
  private VideoView view;

  private NotificationManager play(int startAt) {
    StaticLibLoader game = Game.start();
    CDVideoViewActivity.clearChapters();
    // Chapter starts at 10, 30 and 90 seconds become positions of 10000, 30000 and 90000 ms in the
    // assertions.
    CDVideoViewActivity.addChapter("Intro", 10, 20);
    CDVideoViewActivity.addChapter("Game", 30, 60);
    CDVideoViewActivity.addChapter("Outro", 90, 10);
    Bundle extras = new Bundle();
    extras.putString("url", "file:///sdcard/v.mp4");
    extras.putInt("startAt", startAt);
    extras.putString("progressTitle", "Loading");
    extras.putString("progressLoadingMsg", "Wait");
    CDVideoViewActivity.playVideo(game, extras);
    intent = shadowOf(game).getNextStartedActivity();
    open(null);
    return game.getSystemService(NotificationManager.class);
  }

  private void open(Bundle state) {
    video = Robolectric.buildActivity(CDVideoViewActivity.class, intent);
    video = state == null ? video.setup() : video.setup(state);
    view = video.get().findViewById(R.id.videoview);
  }

  private void prepared() {
    shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
  }

  private void press(String button, int at, String toast) {
    // Reaches the activity's private mediaController field by reflection, then the named button
    // field inside it, and clicks that view.
    View b = ReflectionHelpers.getField(ReflectionHelpers.getField(video.get(), "mediaController"), button);
    b.performClick();
    assertEquals(at, view.getCurrentPosition());
    // Robolectric's latest toast text; null means no toast has been shown yet in this test.
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void playsWithChapters() {
    NotificationManager nm = play(40);
    assertEquals("file:///sdcard/v.mp4", shadowOf(view).getVideoPath());
    // The loading progress is expected as a notification under this id on the progress channel.
    Notification n = shadowOf(nm).getNotification(9002);
    assertEquals("NOTIFICATION_CHANNEL_PROGRESS", n.getChannelId());
    assertEquals("Loading", n.extras.getString(Notification.EXTRA_TITLE));
    prepared();
    // Once the video is prepared the progress notification is removed.
    assertEquals(0, shadowOf(nm).size());
    // startAt 40 seconds becomes 40000 ms.
    assertEquals(40000, view.getCurrentPosition());
    // From 40 s, inside the chapter starting at 30 s, next jumps to the start of the following
    // chapter at 90 s.
    press("mNextButton", 90000, "Outro");
    video.pause();
    // The seek to 0 happens while paused, and resume must bring back the 90000 ms saved on pause.
    view.seekTo(0);
    video.resume();
    assertEquals(90000, view.getCurrentPosition());
    Bundle state = new Bundle();
    // The saved state must carry the position into a new activity built from the same intent, and
    // the position is restored once the new view is prepared.
    video.pause().stop().saveInstanceState(state);
    open(state);
    prepared();
    assertEquals(90000, view.getCurrentPosition());
  }

  @Test
  public void chapterButtonsAtTheEnds() {
    play(5);
    prepared();
    // At 5 s no chapter has begun, so previous neither moves nor shows a toast.
    press("mPrevButton", 5000, null);
    press("mNextButton", 10000, "Intro");
    view.seekTo(95000);
    // At 95 s there is no later chapter, so the position stays and the latest toast is still
    // "Intro" from the earlier jump.
    press("mNextButton", 95000, "Intro");
    // Previous from inside the chapter at 90 s goes to the one before it, starting at 30 s.
    press("mPrevButton", 30000, "Game");
  }

  @Test
  public void loadFailureBeforeAndroidORemovesTheDialog() {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is lowered only while the activity is created and restored in finally, so later
    // tests see the real value.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
    try {
      play(0);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Firing the error callback must close the loading dialog shown on these older versions.
    shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }
}
