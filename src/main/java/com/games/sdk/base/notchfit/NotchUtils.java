/*
 * Turns an activity window's root insets into a NotchProperty. It returns null before API P or
 * while insets are unavailable, and an empty property when there is no cutout or no bounding rect.
 * Otherwise it returns an enabled property sized by the first bounding rect, with a side chosen
 * from the safe insets.
 */
package com.games.sdk.base.notchfit;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.games.sdk.base.notchfit.args.NotchProperty;

import java.util.List;

/**
 * Reads the display cutout (API 28+) of an attached activity window.
 */
public class NotchUtils {
    /**
     * Null when the window is not attached yet or the device has no cutout API; otherwise the
     * first cutout's side and size.
     */
    public static NotchProperty getNotchProperty(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return new NotchProperty();
        }
        List<Rect> rects = cutout.getBoundingRects();
        if (rects == null || rects.isEmpty()) {
            return new NotchProperty();
        }
        // Only the first bounding rect supplies the size, even when the cutout reports several.
        Rect r = rects.get(0);
        NotchProperty.CutOutLocation location;
        // Sides are tried left, right, bottom in that order, and the first positive safe inset
        // wins; if none is positive the cutout is taken to be on TOP.
        if (cutout.getSafeInsetLeft() > 0) {
            location = NotchProperty.CutOutLocation.LEFT;
        } else if (cutout.getSafeInsetRight() > 0) {
            location = NotchProperty.CutOutLocation.RIGHT;
        } else if (cutout.getSafeInsetBottom() > 0) {
            location = NotchProperty.CutOutLocation.BOTTOM;
        } else {
            location = NotchProperty.CutOutLocation.TOP;
        }
        // Sizes are the rect's pixels, e.g. Rect(400, 0, 680, 90) gives width 280 and height 90.
        return new NotchProperty(true, location, r.width(), r.height());
    }
}
