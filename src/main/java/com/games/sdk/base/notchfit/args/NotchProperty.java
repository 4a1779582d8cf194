/*
 * Holds whether a cutout was found, its side and its pixel size; the no-argument constructor gives
 * the "no cutout" value of false, NONE, 0 and 0.
 */
package com.games.sdk.base.notchfit.args;

/**
 * The display cutout of the screen an activity is shown on.
 */
public class NotchProperty {
    public enum CutOutLocation {
        NONE, LEFT, TOP, RIGHT, BOTTOM
    }

    private boolean notchEnable;
    /**
     * NONE by default, so an empty property matches no side in NotchFit's padding switch.
     */
    private CutOutLocation cutOutLocation = CutOutLocation.NONE;
    private int notchWidth;
    private int notchHeight;

    public NotchProperty() {
    }

    public NotchProperty(boolean notchEnable, CutOutLocation location, int notchWidth, int notchHeight) {
        this.notchEnable = notchEnable;
        this.cutOutLocation = location;
        this.notchWidth = notchWidth;
        this.notchHeight = notchHeight;
    }

    public boolean isNotchEnable() {
        return notchEnable;
    }

    public CutOutLocation getCutOutLocation() {
        return cutOutLocation;
    }

    public int getNotchWidth() {
        return notchWidth;
    }

    public int getNotchHeight() {
        return notchHeight;
    }
}
