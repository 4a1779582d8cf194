package com.games.sdk.core.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen web pages: hides the status and navigation bars the way the game screen does.
 */
public class SystemBarHelper {

    public void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
