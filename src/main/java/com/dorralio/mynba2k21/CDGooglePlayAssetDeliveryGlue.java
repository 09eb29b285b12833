/*
 * Tracks a fixed set of Play asset packs named asset_pack_ff0 onward, finding the installed ones
 * and downloading the missing ones, and reports to a caller that polls. onCreate must run first to
 * store the activity and create the shared AabInfo. assetPackInit then queries each pack's state
 * asynchronously. Repeated assetPackTick calls decide when those answers are in, start
 * fetchAssetPacks for packs that were not found, and return 0 while work goes on, 1 when every
 * pack has a path, or -10 on failure. Play Core callbacks and the polling thread share AabInfo and
 * guard it by synchronizing on that object.
 */
package com.dorralio.mynba2k21;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CDGooglePlayAssetDeliveryGlue {
    private static final boolean DEBUG = false;
    private static final String TAG = "CDGooglePlayAssetDeliveryGlue";

    /**
     * Saved by onCreate and used for the application context and as the host of the cellular-data
     * confirmation dialog.
     */
    private Activity mActivity;

    /**
     * Must run before assetPackInit, because that method writes into the AabInfo created here;
     * calling it again replaces all tracked state.
     */
    public void onCreate(Activity activity, Bundle bundle) {
        mActivity = activity;
        m_info = new AabInfo();
    }

    /**
     * Set after the cellular-data confirmation is first requested and never cleared, so
     * WAITING_FOR_WIFI updates show the dialog at most once per instance.
     */
    private Boolean m_bWaitForWifiConfirmationShown = false;
    /**
     * Pack count given to assetPackInit; every loop over m_packInfo uses it as the bound, so it
     * must match the array length.
     */
    private int m_numPacks = 0;


    /**
     * Per-pack record. status is 0 while unknown or downloading, 1 once a path is stored, and -1
     * when the pack is missing or its location could not be read. The byte counts are filled only
     * by fetch progress updates.
     */
    public class AabPackInfo {
        public String name = null;
        public String path = null;
        public int status = 0;
        public long totalBytes = 0;
        public long downloadedBytes = 0;

        private AabPackInfo() {}
    };
    /**
     * Shared downloader state. m_state is 0 during the initial check, 1 after a fetch has started,
     * and 2 once the fetch has finished. m_failureCount counts failures seen in callbacks, and any
     * nonzero value makes assetPackTick report an error.
     */
    public class AabInfo {
        public int m_state = 0;
        public String m_errorMessage = null;
        public AabPackInfo [] m_packInfo = null;
        public int m_failureCount = 0;

        private AabInfo() {}
    };

    // Primary data base structure holding the current state of the asset pack downloader (accesed by multiple threads)
    private AabInfo m_info = null;

    /**
     * Linear search by pack name that returns -1, and logs, for a name outside the configured set;
     * the progress case calls it while holding the m_info lock.
     */
    private int getPackIndex(String name) {
        for( int i=0; i<m_numPacks; i++ ) {
            if( m_info.m_packInfo[i].name.equals(name) ) {
                return i;
            }
        }
        Log.i(TAG, "ERROR: getPackIndex FAILED: " + name );
        return -1;
    }


    /**
     * Records where a completed pack's data lives and marks it present. A null location counts as
     * a failure. Otherwise the path is built from the index, so index 2 yields
     * assetsPath/cddata/AndroidDataFF2.car.png. The status is set to 1 before the info file is
     * read, so a missing or unreadable info file is only logged and does not fail the pack.
     */
    private void processAssetPackComplete( AssetPackManager assetPackManager, AssetPackState assetPackState, int index ) {
        int errorCode = assetPackState.errorCode();
        String packName = assetPackState.name();
        int status = assetPackState.status();

        Log.d(TAG, "aab errorCode: " + errorCode);
        Log.d(TAG, "aab name: " + packName);
        Log.d(TAG, "aab status: " + status);

        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(packName);
        if( assetPackLocation == null ) {
            Log.d(TAG, "processAssetPackComplete::: onComplete FAILED to get path: "+ packName);
            synchronized( m_info ) {
                m_info.m_packInfo[index].status = -1;
                m_info.m_failureCount++;
            }
        } else {
            String assetsPath = assetPackLocation.assetsPath();
            String assetFilePath = assetsPath + "/cddata/AndroidDataFF" + index + ".car.png";

            Log.i(TAG, "processAssetPackComplete Got Path : " + assetFilePath);

            synchronized( m_info ) {
                m_info.m_packInfo[index].path = assetFilePath;
                m_info.m_packInfo[index].status = 1;
            }

            // Dump the asset pack info file into the logs
            String assetInfoPath = assetsPath + "/cddata/info" + index + ".png";
            final File file = new File(assetInfoPath);
            try (final FileInputStream inputStream = new FileInputStream(file)) {

                StringBuilder sb = new StringBuilder();
                int i;
                char c;
                // Each byte becomes one char, so the logged text matches the file only for
                // single-byte characters.
                while ((i = inputStream.read()) != -1) {
                    c = (char) i;
                    sb.append(c);
                }

                Log.i(TAG, "Asset Pack Info: " + sb.toString().trim());

            } catch (IOException exception) {
                Log.i(TAG, "Failed to find Asset Pack Info: "+assetInfoPath);
                exception.printStackTrace();
            }
        }
    }

    /**
     * Creates one record per pack, named asset_pack_ff0 to asset_pack_ff(numPacks-1), then sends
     * one state query per pack. Results arrive later on callbacks, so the method returns with
     * every status still 0, and assetPackTick waits until none is 0.
     */
    public void assetPackInit( int numPacks ) {
        m_numPacks = numPacks;
        Log.d(TAG, "assetPackInit: numPacks = " + m_numPacks);

        m_info.m_packInfo = new AabPackInfo[numPacks];
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(mActivity.getApplicationContext());
        for( int i=0; i<numPacks; i++ ) {
            m_info.m_packInfo[i] = new AabPackInfo();
            m_info.m_packInfo[i].name = "asset_pack_ff" + i;
        }

        // Query the current state of each asset pack
        for( int i=0; i<numPacks; i++ ) {
            final String assetPackName = m_info.m_packInfo[i].name;
            final int index = i;
            assetPackManager
                    .getPackStates(Collections.singletonList(assetPackName))
                    .addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                        @Override
                        public void onComplete(Task<AssetPackStates> task) {
                            Log.d(TAG, "assetPackInit: onComplete CB");

                            try {
                                AssetPackStates assetPackStates = task.getResult();
                                AssetPackState assetPackState = assetPackStates.packStates().get(assetPackName);

                                String packName = assetPackState.name();
                                int status = assetPackState.status();

                                Log.d(TAG, "assetPackInit: onComplete name: " + packName);

                                // Only a fully installed pack is located now; any other status
                                // becomes -1 so that assetPackTick puts the pack in the fetch
                                // list.
                                if (status == AssetPackStatus.COMPLETED) {
                                    Log.d(TAG, "assetPackInit: onComplete Is COMPLETED: " + packName);
                                    processAssetPackComplete(assetPackManager, assetPackState, index);
                                } else {
                                    synchronized( m_info ) {
                                        m_info.m_packInfo[index].status = -1;
                                    }
                                    Log.i(TAG, "assetPackInit: onComplete, File not present, must fetch");
                                }
                            } catch( RuntimeExecutionException e ) {
                                // A failed query leaves the status at 0 but raises the failure
                                // count, so the next assetPackTick returns -10 before it would
                                // wait on that status.
                                Log.d(TAG, "assetPackInit: caught RuntimeExecutionException");
                                Log.d("MainActivity", e.getMessage());
                                synchronized( m_info ) {
                                    m_info.m_failureCount++;
                                }
                            }
                        }
                    });
        }


    }

    /**
     * Requests the download of the given packs and registers a listener that updates the shared
     * state as each pack moves on. Progress, completion and failure all arrive through that
     * listener, so this method does not block.
     */
    private void fetchAssetPacks( List<String> packNames ) {
        Log.i(TAG, "fetchAssetPacks");
        for( String p : packNames ) {
            Log.i(TAG,"fetchAssetPacks  Pack Name: "+p);
        }
        final Activity activity = mActivity;
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        assetPackManager.fetch(packNames);
        assetPackManager.registerListener(new AssetPackStateUpdateListener() {
            @Override
            public void onStateUpdate(AssetPackState assetPackState) {
                switch (assetPackState.status()) {
                    // Download progress update
                    case AssetPackStatus.PENDING:
                    case AssetPackStatus.DOWNLOADING:
                    case AssetPackStatus.TRANSFERRING:
                        // Byte counts are stored per pack so that getAssetPackProgress can sum
                        // them; an update for an unknown name is ignored.
                        long downloadedBytes = assetPackState.bytesDownloaded();
                        long totalBytes = assetPackState.totalBytesToDownload();
                        String packname = assetPackState.name();
                        synchronized( m_info ) {
                            int index = getPackIndex(packname);
                            if( index >= 0 ) {
                                m_info.m_packInfo[index].totalBytes = totalBytes;
                                m_info.m_packInfo[index].downloadedBytes = downloadedBytes;
                            }
                        };
                        break;
                    // A finished download goes through the same path recording as the initial
                    // check and sets status 1, which lets assetPackTick report completion.
                    case AssetPackStatus.COMPLETED:
                        Log.i(TAG, "fetchAssetPacks:  COMPLETED");
                        String name = assetPackState.name();
                        int index = getPackIndex(name);
                        if( index >= 0 ) {
                            processAssetPackComplete( assetPackManager, assetPackState, index );
                        } else {
                            Log.d(TAG, "fetchAssetPacks:onStateUpdate::: onComplete FAILED to get index: "+ name);
                            synchronized( m_info ) {
                                m_info.m_failureCount++;
                            }
                        }
                        break;
                    case AssetPackStatus.FAILED:
                        // Failed and canceled downloads only raise the failure count, which
                        // assetPackTick checks first and turns into -10.
                        Log.i(TAG, "fetchAssetPacks:onStateUpdate::     FAILED");
                        Log.e(TAG, "Error: " + assetPackState.errorCode());
                        synchronized( m_info ) {
                            m_info.m_failureCount++;
                        }
                        break;
                    case AssetPackStatus.CANCELED:
                        Log.i(TAG, "fetchAssetPacks:onStateUpdate::    CANCELED");
                        synchronized( m_info ) {
                            m_info.m_failureCount++;
                        }
                        break;
                    case AssetPackStatus.WAITING_FOR_WIFI:
                        // The confirmation is requested only once. Acceptance needs no action
                        // here, while a refusal by the user is counted as a failure.
                        Log.i(TAG, "fetchAssetPacks:onStateUpdate::     WAITING_FOR_WIFI");

                        if (!m_bWaitForWifiConfirmationShown) {
                            assetPackManager.showCellularDataConfirmation(activity)
                                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer resultCode) {
                                            if (resultCode == Activity.RESULT_OK) {
                                                Log.d(TAG, "fetchAssetPacks: WAITING_FOR_WIFI:  Confirmation dialog has been accepted.");
                                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                                Log.d(TAG, "fetchAssetPacks: WAITING_FOR_WIFI:  Confirmation dialog has been denied by the user.");
                                                synchronized( m_info ) {
                                                    m_info.m_failureCount++;
                                                }
                                            }
                                        }
                                    });
                            m_bWaitForWifiConfirmationShown = true;
                        }
                        break;
                    case AssetPackStatus.NOT_INSTALLED:
                        Log.i(TAG, "fetchAssetPacks:onStateUpdate::     NOT_INSTALLED");
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Sums byte counts over all packs and returns a whole percentage. For example, with one pack
     * at 50 of 200 bytes and another at 0 of 300, it returns 50*100/500 = 10. Packs found
     * installed at init never get byte counts, so they add nothing.
     */
    public int getAssetPackProgress() {
        long total = 0;
        long downloaded = 0;
        synchronized( m_info ) {
            for( int i=0; i<m_numPacks; i++ ) {
                total += m_info.m_packInfo[i].totalBytes;
                downloaded += m_info.m_packInfo[i].downloadedBytes;
            }
        }
        // The division happens only once some bytes are recorded; before that both sums are 0 and
        // 0 is returned.
        if( downloaded > 0 ) {
            return (int) ((downloaded * 100.0) / total);
        }
        return 0;
    }

    /**
     * Joins the pack paths with commas in index order, so two packs give path0,path1. If any path
     * is still null, it returns an empty string instead of a partial list.
     */
    public String getAssetPackPaths() {
        String results = "";

        synchronized( m_info ) {
            Log.d(TAG, "getAssetPackPaths:: state:  " + m_info.m_state);

            for (int i=0; i<m_numPacks; i++) {
                if( m_info.m_packInfo[i].path == null ) {
                    Log.d(TAG, "getAssetPackPaths:::  Error getting path:  " );
                    return "";
                }
                if( i>0 ) {
                    results += ",";
                }
                results += m_info.m_packInfo[i].path;
            }
        }
        return results;
    }


    // Returns 0 while the Init/Download process is on-going,
    // 1 once all packs are present and -10 on error.
    public int assetPackTick() {
        int state = 0;
        int failureCount = 0;
        // Get state
        synchronized( m_info ) {
            state = m_info.m_state;
            failureCount = m_info.m_failureCount;
        }

        // Any recorded failure wins over every other state. Nothing shown ever decrements the
        // counter, so once it is above zero every later tick returns -10.
        if( failureCount > 0 ) {
            Log.d(TAG, "assetPackTick Triggering error:" );
            return -10;
        }

        // Initial check phase: wait until every query has answered, then either start a fetch for
        // the missing packs or report success.
        if( state == 0 ) {
            // Check to see if all files are in place
            List<String> notFoundFiles = new ArrayList<String>();
            int errorCount = 0;
            int statusZeroCount = 0;
            synchronized( m_info ) {
                for( int i = 0; i<m_numPacks; i++ ) {
                    if( m_info.m_packInfo[i].status < 0 ) {
                        notFoundFiles.add(m_info.m_packInfo[i].name);
                        errorCount++;
                    }
                    if( m_info.m_packInfo[i].status == 0 ) {
                        statusZeroCount++;
                    }
                }
            }

            // A status still at 0 means a query has not answered yet, so no decision is made. For
            // example, statuses 1, -1, 0 wait; 1, -1, 1 fetch the second pack; 1, 1, 1 return 1
            // and leave m_state at 0.
            if( statusZeroCount > 0 ) {
                Log.d(TAG, "assetPackTick: Waiting on Init" );
                return 0;
            }

            if( errorCount > 0 ) {
                Log.d(TAG, "assetPackTick: Done with init, doing Fetch" );
                // Shift State
                synchronized( m_info ) {
                    // Missing packs are reset to 0 and m_state moves to 1 before the fetch starts.
                    // Later ticks then take the download branch and wait on those packs until the
                    // listener sets them to 1. Left at -1, they would make that branch report an
                    // error at once.
                    for( int i = 0; i<m_numPacks; i++ ) {
                        if( m_info.m_packInfo[i].status < 0 ) {
                            m_info.m_packInfo[i].status = 0;
                        }
                    }
                    m_info.m_state = 1;
                }
                fetchAssetPacks(notFoundFiles);
                return 0;
            }

            Log.d(TAG, "assetPackTick: All assets are present. No Fetch required" );
            return 1;
        } else {
            // Check to fetch complete status
            int errorCount = 0;
            int statusZeroCount = 0;
            synchronized( m_info ) {
                for( int i = 0; i<m_numPacks; i++ ) {
                    if( m_info.m_packInfo[i].status < 0 ) {
                        errorCount++;
                    }
                    if( m_info.m_packInfo[i].status == 0 ) {
                        statusZeroCount++;
                    }
                }
            }

            // In the download phase a -1 status comes from a completed pack whose location was
            // null. That path also raises the failure count, so later ticks return -10 through the
            // first check as well.
            if( errorCount > 0 ) {
                Log.d(TAG, "assetPackTick: Downloading Error" );
                return -10;
            }

            if( statusZeroCount > 0 ) {
                return 0;
            }

            // With no pack at 0 or below, every pack is 1. m_state becomes 2, and later ticks come
            // back to this branch and keep returning 1.
            Log.d(TAG, "assetPackTick: Done with Download Download" );
            synchronized( m_info ) {
                m_info.m_state = 2;
            }
            return 1;
        }

    }
}
