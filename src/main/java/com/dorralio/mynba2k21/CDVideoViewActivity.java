/*
 * Full-screen video player started through playVideo with an extras bundle holding the URL, a
 * start time in seconds and the loading title and message. Chapters are kept in static lists that
 * clearChapters and addChapter fill before launch, with times converted to milliseconds; when
 * there are chapters, the media controller's next and previous buttons jump between chapter
 * starts. A loading indicator, a notification from Android O and a ProgressDialog before it, stays
 * up until the player is prepared or reports an error. The playback position is saved on pause and
 * on instance-state save, and restored on resume or recreation through mSavedPosition.
 */
package com.dorralio.mynba2k21;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class CDVideoViewActivity extends Activity {
    private static final String TAG = CDVideoViewActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The same ID is used to post the progress notification and later to cancel it.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 9002;

    private static final String ACTION_PLAY= "com.dorralio.mynba2k21.video.PLAY";
    private static final String EXTRAS = "com.dorralio.mynba2k21.video.EXTRAS";

    /**
     * These lists are static and shared by every instance; index i in each one describes the same
     * chapter, and getCurrentChapter relies on start times that rise with the index.
     */
    private static List<String> chapterTitles = new ArrayList<String>();
    private static List<Integer> chapterStartTimes = new ArrayList<Integer>();
    private static List<Integer> chapterDurations = new ArrayList<Integer>();

    private VideoView videoView = null;
    private int duration = 0;
    private boolean hasDuration = false;
    private MediaController mediaController = null;
    private int position = 0;
    /**
     * Position in milliseconds; 0 means there is nothing to restore.
     */
    private int mSavedPosition = 0;
    private ProgressDialog progressDialog = null;
    private NotificationCompat.Builder mProgressNotification = null;

    private void deprecatedCreateProgressDialog(String progressTitle, String progressMsg){
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(progressTitle);
        progressDialog.setMessage(progressMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        videoView = this.findViewById(R.id.videoview);
        if(videoView == null) {
            Log.e(TAG, "DID NOT find videoView");
        }

        // Reads the value onSaveInstanceState wrote, so a recreated activity resumes where it
        // paused.
        if (savedInstanceState != null)
            mSavedPosition = savedInstanceState.getInt("Position", 0);
        else
            mSavedPosition = 0;

        Bundle extras = getIntent().getBundleExtra(EXTRAS);

        // From Android O a progress notification replaces the ProgressDialog, and onPrepared or a
        // load error removes either one. The EXTRAS bundle must be present here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mProgressNotification = new NotificationCompat.Builder(CDVideoViewActivity.this, "NOTIFICATION_CHANNEL_PROGRESS")
                    .setProgress(100, 0, false);
            mProgressNotification.setContentTitle(extras.getString("progressTitle"));
            mProgressNotification.setContentText(extras.getString("progressLoadingMsg"));
            mProgressNotification.setOnlyAlertOnce(true);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(PROGRESS_NOTIFICATION_ID, mProgressNotification.build());
        } else
            deprecatedCreateProgressDialog(extras.getString("progressTitle"), extras.getString("progressLoadingMsg"));
    }

    /**
     * Returns the index of the last chapter that starts strictly before the current position, or
     * -1 if there is none. Example: starts 0, 30000, 60000 at position 45000 give chapter 0, then
     * 1, and stop at 60000, so the result is 1; at exactly 0 the strict comparison gives -1.
     */
    private int getCurrentChapter(){
        int chapter = -1;

        if(videoView != null){
            int currentTime = videoView.getCurrentPosition();

            for (int i = 0; i < chapterStartTimes.size(); ++i) {
                if(currentTime > chapterStartTimes.get(i))
                    chapter = i;
                else
                    break;
            }
        }

        return chapter;
    }

    public void deprecatedDeleteDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(videoView != null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            Bundle extras = intent.getBundleExtra(EXTRAS);
            if (action.equals(ACTION_PLAY)) {
                String url = extras.getString("url");
                int startAt = mSavedPosition;
                // A saved position wins over the requested start, which is given in seconds:
                // startAt 90 becomes 90000 ms. A saved position of 0 is treated the same as having
                // none.
                if(startAt == 0)
                    startAt = extras.getInt("startAt")*1000;
                videoView.setVideoPath(url);

                mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                if (chapterStartTimes.size() > 0) {
                    // The first listener handles next and the second handles previous. Example: at
                    // chapter 1 of three, next seeks to chapterStartTimes[2] and shows its title;
                    // at the last chapter it does nothing.
                    mediaController.setPrevNextListeners(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int currentSection = getCurrentChapter();
                            // Moves only when a later chapter exists. At -1, before the first
                            // chapter start, it goes to the first chapter.
                            if (currentSection < (chapterStartTimes.size() - 1)) {
                                videoView.seekTo(chapterStartTimes.get(currentSection + 1));
                                Toast toast = Toast.makeText(CDVideoViewActivity.this, chapterTitles.get(currentSection + 1), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int currentSection = getCurrentChapter();
                            // Goes to the chapter before the current one, not back to the start of
                            // the current one; at chapter 0 or -1 nothing happens.
                            if (currentSection > 0) {
                                videoView.seekTo(chapterStartTimes.get(currentSection - 1));
                                Toast toast = Toast.makeText(CDVideoViewActivity.this, chapterTitles.get(currentSection - 1), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }

                videoView.setMediaController(mediaController);
                // Copied to a final local so the anonymous listener can capture it.
                final int videoStart = startAt;
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (mProgressNotification != null) {
                                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PROGRESS_NOTIFICATION_ID);
                                mProgressNotification = null;
                            }
                        } else
                            deprecatedDeleteDialog();
                        // The seek waits until the player is prepared, and the duration is only
                        // read from a prepared player.
                        duration = videoView.getDuration();
                        hasDuration = true;
                        videoView.seekTo(videoStart);
                    }
                });
                // A video that fails to load is never prepared, so the error removes the loading
                // indicator too; returning false keeps the player's own error handling.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PROGRESS_NOTIFICATION_ID);
                        deprecatedDeleteDialog();
                        return false;
                    }
                });
                // VideoView holds the start request until preparation finishes, after which
                // onPrepared seeks to videoStart.
                videoView.start();
            }
        }
        else
        {
            Log.e(TAG, "DID NOT find videoView");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        videoView.pause();
        // Stored so that onResume, or onSaveInstanceState if the activity is being saved, can
        // bring playback back to this point.
        mSavedPosition = videoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        videoView.seekTo(mSavedPosition);
        // Cleared after seeking, so a saved position only lasts across one pause and resume.
        mSavedPosition = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Position", mSavedPosition);
    }

    public static void clearChapters(){
        chapterTitles.clear();
        chapterStartTimes.clear();
        chapterDurations.clear();
    }

    /**
     * Converts seconds to milliseconds: ("Intro", 30, 15) stores a start of 30000 and a duration
     * of 15000.
     */
    public static void addChapter(String title, int startTime, int duration){
        chapterTitles.add(title);
        chapterStartTimes.add(startTime * 1000);
        chapterDurations.add(duration * 1000);
    }

    /**
     * Packs the bundle under EXTRAS with ACTION_PLAY; onStart plays only when the intent has that
     * action.
     */
    public static void playVideo(Activity a, Bundle extras)
    {
        Intent intent = new Intent(a, CDVideoViewActivity.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRAS, extras);
        a.startActivity(intent);
    }
}
