package com.alpha.mpsen.android;

/**
 * Build switches of the game: SAND_BOX selects the Java SDK's sandbox (test accounts and test
 * payments), CHECK_OBB the check of the expansion (OBB) file at start.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alpha.mpsen.android";
    public static final boolean SAND_BOX = true;
    public static final boolean CHECK_OBB = false;
}
