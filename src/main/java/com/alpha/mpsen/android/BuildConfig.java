package com.alpha.mpsen.android;

/**
 * Build switches of the game: SAND_BOX selects the Java SDK's sandbox (test accounts and test
 * payments), CHECK_OBB the check of the expansion (OBB) file at start. SAND_BOX stands for the
 * build variant: on unless the run sets -Dgame.sandbox=false (a test may set it before the game starts).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alpha.mpsen.android";
    public static boolean SAND_BOX = !"false".equals(System.getProperty("game.sandbox"));
    public static final boolean CHECK_OBB = false;
}
