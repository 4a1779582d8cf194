/*
 * Waits until the activity's decor view runs a posted task, then reads the cutout through
 * NotchUtils. For FULL_SCREEN screens with a cutout, it adds the notch size to the padding of the
 * content and toolbar on the cutout's side. It then hands the property to the listener, which gets
 * an empty property when the cutout could not be read. Padding is added to what the view already
 * has, so a second call on the same views pads them again.
 */
package com.games.sdk.base.notchfit;

import android.app.Activity;
import android.view.View;

import com.games.sdk.base.notchfit.args.NotchProperty;
import com.games.sdk.base.notchfit.args.NotchScreenType;
import com.games.sdk.base.notchfit.callback.OnNotchReadyListener;

/**
 * Keeps a full-screen SDK screen's content (and toolbar) clear of the display cutout once the
 * window is laid out, then tells the listener what it found.
 */
public class NotchFit {
    public static void fitView(final Activity activity, final View content, final View toolbar,
                               final NotchScreenType type, final OnNotchReadyListener listener) {
        final View decor = activity.getWindow().getDecorView();
        // Posting defers the read so NotchUtils can see root window insets, which are null before
        // the window is attached.
        decor.post(new Runnable() {
            @Override
            public void run() {
                NotchProperty property = NotchUtils.getNotchProperty(activity);
                if (property == null) {
                    // A null result (API below P, or insets not yet available) becomes an empty
                    // property, which is disabled, NONE and 0 x 0, so nothing is padded but the
                    // listener still fires.
                    property = new NotchProperty();
                }
                if (type == NotchScreenType.FULL_SCREEN && property.isNotchEnable()) {
                    pad(content, property);
                    pad(toolbar, property);
                }
                if (listener != null) {
                    listener.onNotchReady(property);
                }
            }
        });
    }

    private static void pad(View view, NotchProperty property) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        // Side cutouts add width and top/bottom cutouts add height; e.g. a 280 x 90 TOP cutout
        // adds 90 to top padding. NONE hits default and leaves padding unchanged.
        switch (property.getCutOutLocation()) {
            case LEFT:
                left += property.getNotchWidth();
                break;
            case RIGHT:
                right += property.getNotchWidth();
                break;
            case BOTTOM:
                bottom += property.getNotchHeight();
                break;
            case TOP:
                top += property.getNotchHeight();
                break;
            default:
                break;
        }
        view.setPadding(left, top, right, bottom);
    }
}
