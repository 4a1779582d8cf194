package com.games.sdk.core.display.model;

/**
 * Side padding a web page needs to stay clear of a display cutout: on which side and how many
 * pixels; disabled when there is no cutout on a side.
 */
public class PaddingInfo {

    public enum Side {
        LEFT, RIGHT
    }

    private final boolean enabled;
    private final Side side;
    private final int padding;

    public PaddingInfo(boolean enabled, Side side, int padding) {
        this.enabled = enabled;
        this.side = side;
        this.padding = padding;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Side getSide() {
        return side;
    }

    public int getPadding() {
        return padding;
    }
}
