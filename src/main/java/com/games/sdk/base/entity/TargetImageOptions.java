/*
 * Holds the target size and processing choices for one image: width, height, corner radius, and
 * flags for orientation adjustment, round corners and thumbnail output. The constructor sets all
 * six values at once, and each value can be read or replaced later through its getter and setter.
 * Nothing is checked, so zero, negative or conflicting values are stored as given. Any meaning of
 * these values comes from whatever code reads them.
 */
package com.games.sdk.base.entity;

/**
 * 图片的目标尺寸与处理选项
 */

public class TargetImageOptions {

    private int targetWidth;
    private int targetHeight;
    /**
     * Stored independently of isRoundCorner; a radius can be set while round corners are off.
     */
    private int mRadius;
    private boolean adjustOritation;
    private boolean isRoundCorner;
    private boolean isThumbinal;

    public TargetImageOptions(int targetWidth, int targetHeight, int mRadius, boolean adjustOritation, boolean isRoundCorner, boolean isThumbinal) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.mRadius = mRadius;
        this.adjustOritation = adjustOritation;
        this.isRoundCorner = isRoundCorner;
        this.isThumbinal = isThumbinal;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getmRadius() {
        return mRadius;
    }

    public boolean isAdjustOritation() {
        return adjustOritation;
    }

    public boolean isRoundCorner() {
        return isRoundCorner;
    }

    public boolean isThumbinal() {
        return isThumbinal;
    }

    public void setAdjustOritation(boolean adjustOritation) {
        this.adjustOritation = adjustOritation;
    }

    public void setRoundCorner(boolean roundCorner) {
        isRoundCorner = roundCorner;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setThumbinal(boolean thumbinal) {
        isThumbinal = thumbinal;
    }

    public void setmRadius(int mRadius) {
        this.mRadius = mRadius;
    }
}
