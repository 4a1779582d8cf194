package com.alpha.mpsen.android;

import android.util.Log;

import java.io.File;

/**
 * The check of the game's expansion file (main.<versionCode>.<package>.obb in the OBB folder).
 * Reports to MainActivity: updateStatus(4, 0) when the file is there, updateStatus(3,
 * STATE_FAILED) when it is missing (this build has no download service to fetch it), and the
 * file's size through updateProgress.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_DONE = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED = 19;

    private MainActivity activity;
    private File obbFile;
    private boolean started;

    public DownloadHelper(MainActivity activity) {
        this.activity = activity;
    }

    /** Finds where the expansion file of this version belongs. */
    public void createStub() {
        if (activity == null) {
            return;
        }
        int versionCode = MainActivity.getVersionCode();
        obbFile = new File(activity.getObbDir(), "main." + versionCode + "." + activity.getPackageName() + ".obb");
        Log.w(TAG, "expansion file " + obbFile);
    }

    public void startCheck() {
        if (activity == null || obbFile == null) {
            return;
        }
        if (obbFile.isFile() && obbFile.length() > 0) {
            activity.updateStatus(STATUS_DONE, 0);
        } else {
            activity.updateStatus(STATUS_FAILED, STATE_FAILED);
        }
    }

    /** Reports how much of the expansion file is on the device. */
    public void onStart() {
        if (activity == null || obbFile == null) {
            return;
        }
        started = true;
        long size = obbFile.isFile() ? obbFile.length() : 0;
        activity.updateProgress(size > 0 ? 1f : 0f, size, size);
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        activity = null;
    }
}
