/*
 * Exercises CDEmbeddedVideoView's static API on a live activity. open creates a video from a
 * Bundle holding url and startAt, runs the main looper so the fragment work finishes, and takes
 * the GLVideoView from the first fragment's view. The tests cover geometry, play, pause, seek and
 * duration, the open and close bundles on channel 56, the ad-player bundles on channel 77,
 * survival of a background trip, closing from another thread, and frames reaching the engine on
 * channel 58.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 4, 5 and 6: the video embedded in the game's view. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedVideoTest {
  /**
   * Kept across open calls within a test, so reopening reuses the same activity and the test can
   * drive its lifecycle.
   */
  private ActivityController<StaticLibLoader> launch;
  private StaticLibLoader game;

  private GLVideoView open(boolean ad) {
    if (launch == null) {
      launch = Game.launch();
    }
    game = launch.get();
    // Must be set before createVideo; keepsThePlayerItWasCreatedWith shows that a later change
    // leaves an existing video alone.
    CDEmbeddedVideoView.setToPlayNewPlayer(ad);
    Bundle video = new Bundle();
    video.putString("url", "file:///sdcard/e.mp4");
    // Given in seconds: startAt 3 makes getPosition report 3000 ms once the video is open.
    video.putInt("startAt", 3);
    CDEmbeddedVideoView.createVideo(game, video, 10, 20, 100, 50);
    Game.idle();
    // The first fragment's root holds the video as child 0; adVideo reads the quit control as
    // child 1.
    return (GLVideoView) ((ViewGroup) game.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
  }

  @After
  public void close() {
    // The video API is static, so each test closes it here; the idle lets the queued removal run
    // before the next test.
    CDEmbeddedVideoView.closeEmbeddedVideo();
    Game.idle();
  }

  private static void touch(View v) {
    // A single ACTION_DOWN at (1, 1) is all the touch handling needs.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
  }

  @Test
  public void embeddedVideo() {
    // -1 means no video is open.
    assertEquals(-1, CDEmbeddedVideoView.getPosition());
    GLVideoView v = open(false);
    ShadowVideoView s = shadowOf(v);
    assertEquals("file:///sdcard/e.mp4", s.getVideoPath());
    // The video's container is added straight into the activity's content view.
    assertSame(game.findViewById(android.R.id.content), v.getParent().getParent());
    assertEquals(3000, CDEmbeddedVideoView.getPosition());
    // The view sits at x 10, y 20 with size 100 by 50, as passed to createVideo.
    assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()));
    CDEmbeddedVideoView.play();
    assertTrue(CDEmbeddedVideoView.isPlaying());
    CDEmbeddedVideoView.seek(5000);
    assertEquals(5000, CDEmbeddedVideoView.getPosition());
    s.setDuration(60000);
    assertEquals(60000, CDEmbeddedVideoView.getDuration());
    CDEmbeddedVideoView.pause();
    assertFalse(CDEmbeddedVideoView.isPlaying());
    CDEmbeddedVideoView.closeEmbeddedVideo();
    Game.idle();
    assertNull(v.getParent().getParent());
    // Once closed, duration falls back to -1 as well.
    assertEquals(-1, CDEmbeddedVideoView.getDuration());
    assertFalse(CDEmbeddedVideoView.isPlaying());
    // Exactly one isOpen=1 on create and one isOpen=0 on close.
    assertEquals(Arrays.asList("deliverBundle(56, Bundle[{isOpen=1}])", "deliverBundle(56, Bundle[{isOpen=0}])"),
        Game.received("deliverBundle(56"));
  }

  @Test
  public void adVideo() {
    // The deep-link URL appears only in the second session's action 4 bundle, where deepLink is
    // true.
    CDEmbeddedVideoView.setAdPlacementName("Ad", "Place", "https://x.test/y");
    GLVideoView v = open(true);
    ShadowVideoView s = shadowOf(v);
    touch(v);
    s.getOnPreparedListener().onPrepared(new MediaPlayer());
    assertTrue(v.isPlaying());
    View quit = ((ViewGroup) v.getParent()).getChildAt(1);
    // The quit control stays GONE until playback completes.
    assertEquals(View.GONE, quit.getVisibility());
    s.getOnCompletionListener().onCompletion(null);
    assertEquals(View.VISIBLE, quit.getVisibility());
    quit.performClick();
    quit.performClick();
    touch(v);
    v = open(true);
    s = shadowOf(v);
    s.getOnPreparedListener().onPrepared(new MediaPlayer());
    s.getOnCompletionListener().onCompletion(null);
    touch(v);
    touch(v);
    // Each of the two sessions yields exactly three bundles, even though the quit control is
    // clicked twice and the view touched more than once.
    assertEquals(Arrays.asList("deliverBundle(77, Bundle[{action=3}])",
        "deliverBundle(77, Bundle[{action=4, placementName=Place, name=Ad, deepLink=false}])",
        "deliverBundle(77, Bundle[{action=5}])",
        "deliverBundle(77, Bundle[{action=3}])",
        "deliverBundle(77, Bundle[{deeplinkURL=https://x.test/y, action=4, placementName=Place, name=Ad, deepLink=true}])",
        "deliverBundle(77, Bundle[{action=5}])"), Game.received("deliverBundle(77"));
  }

  @Test
  public void backFromTheBackgroundKeepsTheVideo() {
    GLVideoView v = open(true);
    CDEmbeddedVideoView.seek(5000);
    // A full background trip: the container keeps both children, the position stays at 5000 and no
    // second open bundle is sent.
    launch.pause().stop().restart().resume();
    assertEquals(2, ((ViewGroup) v.getParent()).getChildCount());
    assertEquals(5000, CDEmbeddedVideoView.getPosition());
    assertEquals(1, Game.received("deliverBundle(56").size());
  }

  @Test
  public void keepsThePlayerItWasCreatedWith() {
    GLVideoView v = open(false);
    CDEmbeddedVideoView.setToPlayNewPlayer(true);
    // The video was created with the plain player, so switching the flag afterwards sends nothing
    // on channel 77 at completion.
    shadowOf(v).getOnCompletionListener().onCompletion(null);
    assertTrue(Game.received("deliverBundle(77").isEmpty());
  }

  @Test
  public void closeFromTheGameThreadThenCreate() throws InterruptedException {
    open(false);
    // Closing from a thread other than the main one; the reopen that follows gets startAt 3000
    // again and a third isOpen=1.
    Thread engine = new Thread(CDEmbeddedVideoView::closeEmbeddedVideo);
    engine.start();
    engine.join();
    open(false);
    assertEquals(3000, CDEmbeddedVideoView.getPosition());
    assertEquals(Arrays.asList("deliverBundle(56, Bundle[{isOpen=1}])", "deliverBundle(56, Bundle[{isOpen=0}])",
        "deliverBundle(56, Bundle[{isOpen=1}])"), Game.received("deliverBundle(56"));
  }

  @Test
  public void framesReachTheEngine() {
    // 7 is the texture id the engine would supply.
    CDSurfaceTexture texture = new CDSurfaceTexture(7);
    CDEmbeddedVideoView.setSurfaceTexture(texture);
    GLVideoView v = open(false);
    Surface[] surface = new Surface[1];
    // The override records the Surface that GLVideoView hands the player once it is prepared.
    shadowOf(v).getOnPreparedListener().onPrepared(new MediaPlayer() {
      @Override
      public void setSurface(Surface s) {
        surface[0] = s;
      }
    });
    assertSame(texture, shadowOf(surface[0]).getSurfaceTexture());
    // postEventFromNative is the private static hook SurfaceTexture uses to announce a new frame;
    // calling it by reflection mimics a frame arriving, and the idle runs the listener.
    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    Game.idle();
    assertEquals(Arrays.asList("deliverObject(58, " + texture + ")"), Game.received("deliverObject"));
  }
}
