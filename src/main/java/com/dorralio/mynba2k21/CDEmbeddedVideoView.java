/*
 * Shows a video as a fragment at a given rectangle over the current view of a StaticLibLoader
 * activity, with one live video at a time reached through static methods. createVideo closes any
 * earlier video, stores the play arguments in the fragment's bundle and adds it; onCreateView
 * builds the player and onStart loads the url, seeks and wires the listeners. Static state shared
 * across calls holds the parent activity, the live instance, the surface texture, chapter lists
 * and ad names, with mLock guarding the instance and activity between threads. Playback events go
 * out as bundles through CDAndroidNativeCalls.deliverBundle, channel 56 for open or closed and 77
 * for ad actions.
 */
package com.dorralio.mynba2k21;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class CDEmbeddedVideoView extends Fragment
{
	private static final boolean DEBUG = true;
	private static final String TAG = CDEmbeddedVideoView.class.getSimpleName();

	private static final String ACTION_PLAY = "com.dorralio.mynba2k21.video.PLAY";

	/**
	 * Action codes sent under the "action" key on channel 77; only STARTED, FINISHED and REWARD
	 * are sent in this class.
	 */
	public static final  int ANDROID_CD_REWARDED_AD_AVAILABILITY_CHANGE     = 1;
	public static final  int ANDROID_CD_ADS_PLACEMENT_AVAILABLE = 2;
	public static final  int ANDROID_CD_ADS_ACTION_STARTED  = 3;
	public static final  int ANDROID_CD_ADS_ACTION_FINISHED = 4;
	public static final  int ANDROID_CD_ADS_ACTION_REWARD   = 5;
	public static final  int ANDROID_CD_ADS_ACTION_FAILED   = 6;


	/**
	 * Applied to each new player in onCreateView; the new player path sets it back to null in
	 * onStart.
	 */
	private static CDSurfaceTexture mSurfaceTexture = null;

	/**
	 * Parallel lists indexed together, one entry per addChapter call, times held in milliseconds.
	 */
	private static List<String>     chapterTitles       = new ArrayList<String>();
	private static List<Integer>    chapterStartTimes   = new ArrayList<Integer>();
	private static List<Integer>    chapterDurations    = new ArrayList<Integer>();

	/**
	 * Layout of the most recently created fragment, which onStart uses to add the quit button and
	 * bring the video to the front.
	 */
	private  static RelativeLayout    mLayout         = null;
	private  static StaticLibLoader mParentActivity = null;
	private  static CDEmbeddedVideoView mInstance     = null;
	/**
	 * Guards mInstance and mParentActivity, which the static calls may reach from threads other
	 * than the UI thread.
	 */
	private  static Object            mLock           = new Object();
	private  static boolean           bUseNewCode     = false;
	private  static String            mPlacementName  = null;
	private  static String            mAdName         = null;
	private  static String            mDeepLinkURL    = null;



	private GLVideoView videoView       	= null;
	private int         duration        	= 0;
	private boolean     hasDuration     	= false;
	private int         position        	= 0;
	private Button      mQuitButton     	= null;
	/**
	 * Set on completion and cleared by whichever of the first touch or the quit button fires, so
	 * each completion yields one FINISHED and REWARD pair.
	 */
	private boolean     mAdFinished       = false;
	/**
	 * Set once the video has been set up, so later onStart calls return early.
	 */
	private boolean     mStarted          = false;
	// The player chosen by setToPlayNewPlayer when this fragment was created.
	private final boolean mUseNewCode     = bUseNewCode;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (DEBUG) Log.d(TAG, "onCreateView");

		FragmentActivity activity = getActivity();

		// Both branches build the same view; only the old player puts its surface on top of the
		// window.
		if (mUseNewCode)
		{
			videoView = new GLVideoView(activity);
		} else {
			videoView = new GLVideoView(activity);
			videoView.setZOrderOnTop(true);
		}

		videoView.setSurfaceTexture(mSurfaceTexture);

		Bundle args   = getArguments();
		// Arguments come from createVideo; a missing key reads as -1.
		int     posX   = args.getInt("posX", -1);
		int     posY   = args.getInt("posY", -1);
		int     width  = args.getInt("width", -1);
		int     height = args.getInt("height", -1);

		// The view fills the parent minus the margins, which cut it down to the requested
		// rectangle. Example: container 1080 wide, posX 100, width 600 gives a left margin of 100
		// and a right margin of 1080 - 700 = 380.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = posX;
		params.topMargin = posY;
		params.rightMargin = container.getWidth() - (posX + width);
		params.bottomMargin = container.getHeight() - (posY + height);

		mLayout = new RelativeLayout(getActivity());
		mLayout.addView(videoView, params);

		return mLayout;
	}

	/**
	 * Returns the index of the last chapter whose start is before the playback position, or -1
	 * with no view or before the first start. Example: starts 0, 60000, 120000 and position 70000
	 * give index 1.
	 */
	private int getCurrentChapter()
	{
		if (DEBUG) Log.d(TAG, "getCurrentChapter()");
		int index = -1;

		if (videoView != null)
		{
			int currentTime = videoView.getCurrentPosition();

			// Stops at the first chapter that starts at or after the current time
			for (int i = 0;i < chapterStartTimes.size() && currentTime > chapterStartTimes.get(i);i++)
			{
				index = i;
			}
		}
		return index;
	}

	@Override
	public void onStart()
	{
		if (DEBUG) Log.d(TAG, "onStart()");

		super.onStart();

		// A return from the background starts the fragment again; its video is set up only once.
		if (mStarted)
		{
			return;
		}

		if (videoView != null)
		{
			Log.i(TAG, "Found videoView");
			mStarted = true;

			// On the new player the surface texture is dropped and a hidden 240 by 120 quit button
			// is added, which completion later shows.
			if (mUseNewCode)
			{
				mSurfaceTexture = null;
				videoView.setSurfaceTexture(mSurfaceTexture);

				mQuitButton = new Button(videoView.getContext());
				mQuitButton.setText("QUIT");
				mQuitButton.setVisibility(View.GONE);

				RelativeLayout.LayoutParams params;
				params = new RelativeLayout.LayoutParams(240, 120);

				mLayout.addView(mQuitButton, params);
			}

			Bundle args = getArguments();
			String action = args.getString("ACTION");

			// Any other action leaves the view set up but loads nothing.
			if (action.equals(ACTION_PLAY))
			{
				String url = args.getString("url");
				Log.i(TAG, "Playing video " + url + " at " + (1000 * args.getInt("startAt")) + "ms");

				videoView.setVideoPath(url);
				// startAt is in seconds, so startAt 5 seeks to 5000 ms.
				videoView.seekTo(1000 * args.getInt("startAt"));
				mLayout.bringToFront();

				Bundle videoIsPlayingBundle = new Bundle();
				videoIsPlayingBundle.putInt("isOpen", 1);
				// Tells the native side a video is open; closeEmbeddedVideo later sends isOpen 0
				// on the same channel.
				CDAndroidNativeCalls.deliverBundle(56, videoIsPlayingBundle);

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mediaPlayer)
					{
						// On the old player nothing happens here, so playback has to be started
						// some other way, for example by the static play method.
						if (mUseNewCode)
						{
							Log.d(TAG, "$$$ So this video duration is : " + getDuration() + "s $$$");

							videoView.start();

							Bundle adStartBundle = new Bundle();
							adStartBundle.putInt("action", ANDROID_CD_ADS_ACTION_STARTED);
							CDAndroidNativeCalls.deliverBundle(77, adStartBundle);
						}
					}
				});

				videoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Touches take effect only after completion on the new player. The first
						// touch from then on, or the quit button, delivers the one FINISHED and
						// REWARD pair. Returning true consumes every touch, including those before
						// completion.
						if (mUseNewCode && mAdFinished)
						{
							mAdFinished = false;
							Bundle adFinishedBundle = new Bundle();
							adFinishedBundle.putInt("action", ANDROID_CD_ADS_ACTION_FINISHED);
							adFinishedBundle.putBoolean("deepLink", true);
							adFinishedBundle.putString("name", mAdName);
							adFinishedBundle.putString("placementName", mPlacementName);
							adFinishedBundle.putString("deeplinkURL", mDeepLinkURL);

							CDAndroidNativeCalls.deliverBundle(77, adFinishedBundle);

							Bundle adRewardedBundle = new Bundle();
							adRewardedBundle.putInt("action", ANDROID_CD_ADS_ACTION_REWARD);
							CDAndroidNativeCalls.deliverBundle(77, adRewardedBundle);
						}
						return true;
					}
				});

				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mUseNewCode)
						{
							mAdFinished = true;
							// mQuitButton exists only when onStart ran with mUseNewCode set, which
							// this same check requires.
							mQuitButton.setVisibility(View.VISIBLE);

							Log.d(TAG, "$$$ VideoView.setOnCompletionListener() is called. Video is completed and bUseNewCode = " + bUseNewCode + " mPlacementName = " + mPlacementName);

							// Each completion installs a new listener, replacing the one before.
							// The button sends FINISHED with deepLink false and no deeplinkURL,
							// unlike the touch path.
							mQuitButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Guards against a second press, or a press after a touch has
									// already sent the pair.
									if (!mAdFinished)
									{
										return;
									}
									mAdFinished = false;
									Bundle adFinishedBundle = new Bundle();
									adFinishedBundle.putInt("action", ANDROID_CD_ADS_ACTION_FINISHED);
									adFinishedBundle.putBoolean("deepLink", false);
									adFinishedBundle.putString("name", mAdName);
									adFinishedBundle.putString("placementName", mPlacementName);
									CDAndroidNativeCalls.deliverBundle(77, adFinishedBundle);

									Bundle adRewardedBundle = new Bundle();
									adRewardedBundle.putInt("action", ANDROID_CD_ADS_ACTION_REWARD);
									CDAndroidNativeCalls.deliverBundle(77, adRewardedBundle);
								}
							});
						}
					}
				});
			}
		}
		else
		{
			Log.e(TAG, "DID NOT find videoView");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (DEBUG) Log.d(TAG, "onSaveInstanceState()");

		super.onSaveInstanceState(outState);

		// The position in milliseconds is saved for onViewStateRestored, and the video is paused
		// while the state is away.
		if (outState != null)
		{
			outState.putInt("Position", videoView.getCurrentPosition());

			if (DEBUG) Log.d(TAG, "Position = " + videoView.getCurrentPosition());

			videoView.pause();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		if (DEBUG) Log.d(TAG, "onViewStateRestored()");

		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null)
		{
			// A bundle without the key gives 0, which seeks to the start.
			position = savedInstanceState.getInt("Position");

			if (DEBUG) Log.d(TAG, "Position = " + position);

			videoView.seekTo(position);
		}
	}

	/**
	 * Callers hold mLock. Does nothing unless both a parent activity and a live instance exist;
	 * otherwise it removes the fragment and forgets the instance.
	 */
	private static void internalCloseEmbeddedVideoView()
	{
		if (mParentActivity != null && mInstance != null)
		{
			FragmentManager manager = mParentActivity.getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(mInstance);
			transaction.commit();

			mInstance = null;
		}
	}

	public static void closeEmbeddedVideo()
	{
		if (DEBUG) Log.d(TAG, "closeEmbeddedVideo()");

		synchronized (mLock)
		{
			if (mParentActivity == null)
			{
				return;
			}

			// The fragment transaction and notification run on the UI thread. Only the video open
			// now is closed, not one that createVideo makes before the run.
			final CDEmbeddedVideoView closing = mInstance;
			mParentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (mLock)
					{
						if (mInstance == closing)
						{
							internalCloseEmbeddedVideoView();
						}
					}

					Bundle videoIsClosedBundle = new Bundle();
					videoIsClosedBundle.putInt("isOpen", 0);
					// The closed notice is sent even when a newer video has replaced the captured
					// one and nothing was removed.
					CDAndroidNativeCalls.deliverBundle(56, videoIsClosedBundle);
				}
			});
		}
	}

	public static void clearChapters()
	{
		if (DEBUG) Log.d(TAG, "clearChapters()");

		chapterTitles.clear();
		chapterStartTimes.clear();
		chapterDurations.clear();
	}

	public static void addChapter(String title, int startAt, int duration)
	{
		if (DEBUG) Log.d(TAG, "addChapter(\"" + title + "\", " + startAt + ", " + duration + ")");

		chapterTitles.add(title);
		// Seconds become milliseconds, so addChapter("x", 90, 30) stores a start of 90000 and a
		// duration of 30000.
		chapterStartTimes.add(startAt * 1000);
		chapterDurations.add(duration * 1000);
	}

	/**
	 * The caller's bundle gains the ACTION, posX, posY, width and height keys and becomes the
	 * fragment's arguments. Any video already open is removed first.
	 */
	public static void createVideo(Activity parentActivity, Bundle bundleToPlay, int posX, int posY, int width, int height)
	{
		if (DEBUG) Log.d(TAG, "createVideo()");

		if (parentActivity instanceof StaticLibLoader)
		{
			StaticLibLoader activity = (StaticLibLoader)parentActivity;
			synchronized (mLock)
			{
				mParentActivity = activity;
				internalCloseEmbeddedVideoView();
			}

			View view = activity.getCurrentView();

			// When the current view is not a container, its parent is used as the place to add the
			// fragment.
			if (!(view instanceof ViewGroup))
			{
				view = (View)view.getParent();
			}

			if (view instanceof ViewGroup)
			{
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				CDEmbeddedVideoView embeddedVideoView = new CDEmbeddedVideoView();

				bundleToPlay.putString("ACTION", ACTION_PLAY);
				bundleToPlay.putInt("posX", posX);
				bundleToPlay.putInt("posY", posY);
				bundleToPlay.putInt("width", width);
				bundleToPlay.putInt("height", height);
				embeddedVideoView.setArguments(bundleToPlay);

				// The fragment goes into the container by its id; commit is asynchronous, so
				// videoView stays null until onCreateView runs and the accessors return their
				// defaults until then.
				transaction.add(view.getId(), embeddedVideoView);
				transaction.commit();

				synchronized (mLock)
				{
					// Published only after the commit, so the static controls act on this video
					// from here on.
					mInstance = embeddedVideoView;
				}
			}
			else
			{
				if (DEBUG) Log.d(TAG, "playVideo() - no current view or its parent is a viewgroup");
			}
		}
		else
		{
			if (DEBUG) Log.d(TAG, "playVideo() - parentActivity isn't a StaticLibLoader, this shouldn't be!");
		}
	}

	/**
	 * Affects only views created later; a view already showing keeps the texture it was given.
	 */
	public static void setSurfaceTexture(CDSurfaceTexture surfaceTexture)
	{
		if (surfaceTexture != null)
		{
			if (DEBUG) Log.d(TAG, "setSurfaceTexture(" + surfaceTexture.toString() + ")");
		}
		else
		{
			if (DEBUG) Log.d(TAG, "setSurfaceTexture(null)");
		}

		mSurfaceTexture = surfaceTexture;
	}

	public static CDSurfaceTexture getSurfaceTexture()
	{
		if (DEBUG) Log.d(TAG, "getSurfaceTexture()");

		return mSurfaceTexture;
	}

	/**
	 * False when no video exists or its view has not been built yet.
	 */
	public static boolean isPlaying()
	{
		boolean playing = false;

		synchronized (mLock)
		{
			if (mInstance != null && mInstance.videoView != null)
			{
				playing = mInstance.videoView.isPlaying();
			}
		}

		if (DEBUG) Log.d(TAG, "isPlaying() = " + playing);

		return playing;
	}

	/**
	 * Returns -1 when there is no video or view, otherwise the player's current position.
	 */
	public static int getPosition()
	{
		int position = -1;

		synchronized (mLock)
		{
			if (mInstance != null && mInstance.videoView != null)
			{
				position = mInstance.videoView.getCurrentPosition();
			}
		}

		if (DEBUG) Log.d(TAG, "getPosition() = " + position);

		return position;
	}

	/**
	 * Returns -1 when there is no video or view; the prepared listener logs this value.
	 */
	public static int getDuration()
	{
		int duration = -1;

		synchronized (mLock)
		{
			if (mInstance != null && mInstance.videoView != null)
			{
				duration = mInstance.videoView.getDuration();
			}
		}

		if (DEBUG) Log.d(TAG, "getDuration() = " + duration);

		return duration;
	}

	/**
	 * Takes the same units as getPosition returns and does nothing without a live view.
	 */
	public static void seek(int position)
	{
		if (DEBUG) Log.d(TAG, "setPosition(" + position + ")");

		synchronized (mLock)
		{
			if (mInstance != null && mInstance.videoView != null)
			{
				mInstance.videoView.seekTo(position);
			}
		}
	}

	public static void play()
	{
		if (DEBUG) Log.d(TAG, "$$$ CDEmbededVideoView.play() $$$");

		synchronized (mLock)
		{
			if (mInstance != null && mInstance.videoView != null)
			{
				Log.d(TAG, "$$$ mInstance is not null and mInstance.videoView is not null!! $$$");
				mInstance.videoView.start();
			}
		}
	}

	public static void pause()
	{
		if (DEBUG) Log.d(TAG, "pause()");

		synchronized (mLock)
		{
			if (mInstance != null && mInstance.videoView != null)
			{
				mInstance.videoView.pause();
			}
		}
	}

	public static void setToPlayNewPlayer(boolean bNewCode)
	{
		if (DEBUG) Log.d(TAG, "$$$ Set new player to " + bNewCode + " $$$");
		// Each video keeps the value it was created with, so it has to be set before createVideo.
		bUseNewCode = bNewCode;
	}

	/**
	 * Read when a FINISHED bundle is built, not when the video is created, so the latest value set
	 * is the one sent.
	 */
	public static void setPlacementName(String placementName)
	{
		if (DEBUG) Log.d(TAG, "$$$ Setting placement Name : " + placementName + " $$$");
		mPlacementName = placementName;
	}

	/**
	 * All three values are read when a FINISHED bundle is built; only the touch path sends the
	 * deep link URL.
	 */
	public static void setAdPlacementName(String name, String placementName, String deepLinkURL)
	{
		if (DEBUG) Log.d(TAG, "$$$ Setting Ad Name : " + name + ", plaement Name : " + placementName + ", deeplink URL : " + deepLinkURL);

		mAdName = name;
		mPlacementName = placementName;
		mDeepLinkURL = deepLinkURL;
	}
}
