/*
 * Works out, after a post to the activity's decor view, whether a web page needs side padding for
 * a display cutout, and hands the result to a caller-supplied callback. A cutout on the left or
 * right gives enabled padding of the notch width on that side.
 */
package com.games.sdk.core.display;

import android.app.Activity;

import com.games.sdk.base.notchfit.NotchUtils;
import com.games.sdk.base.notchfit.args.NotchProperty;
import com.games.sdk.core.display.model.PaddingInfo;

/**
 * Prepares a web page screen for the display: once the window is laid out, tells the callback
 * which side padding keeps the page clear of a side cutout.
 */
public class WebPageLauncher {

    public interface PaddingCallback {
        void onPadding(PaddingInfo info);
    }

    public static void launch(final Activity activity, Object options, final PaddingCallback callback) {
        // With a null activity or callback nothing happens and the callback is never called.
        if (activity == null || callback == null) {
            return;
        }
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                NotchProperty notch = NotchUtils.getNotchProperty(activity);
                if (notch != null && notch.isNotchEnable()
                        && notch.getCutOutLocation() == NotchProperty.CutOutLocation.LEFT) {
                    callback.onPadding(new PaddingInfo(true, PaddingInfo.Side.LEFT, notch.getNotchWidth()));
                } else if (notch != null && notch.isNotchEnable()
                        && notch.getCutOutLocation() == NotchProperty.CutOutLocation.RIGHT) {
                    callback.onPadding(new PaddingInfo(true, PaddingInfo.Side.RIGHT, notch.getNotchWidth()));
                } else {
                    // Any other case (no notch data, notch disabled, or another location) reports
                    // disabled with LEFT and 0, so callers should check isEnabled before reading
                    // the side.
                    callback.onPadding(new PaddingInfo(false, PaddingInfo.Side.LEFT, 0));
                }
            }
        });
    }
}
