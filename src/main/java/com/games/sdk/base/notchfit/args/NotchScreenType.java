package com.games.sdk.base.notchfit.args;

/**
 * How a screen is laid out: FULL_SCREEN draws under the cutout, so its content gets padded.
 */
public enum NotchScreenType {
    FULL_SCREEN, TRANSLUCENT, CUSTOM
}
