package com.games.sdk.base.utils;

import com.games.sdk.base.report.ReportManager;

/**
 * What the SDK does when the app goes to the background and comes back: the cached reports go out
 * before the process may be stopped, and again on return.
 */
public class AppStateHandler {
    public void enterBackground() {
        SdkUtils.savePreference("sdk_background_time", String.valueOf(System.currentTimeMillis()));
        syncInBackground();
    }

    public void restore() {
        syncInBackground();
    }

    private static void syncInBackground() {
        if (!SdkGlobals.initialized) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReportManager.syncAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
