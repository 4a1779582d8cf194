package com.games.sdk.base.utils;

/**
 * Times of the SDK's timer jobs, in milliseconds.
 */
public class TimeTasks {
    /** A player token expiring within this time is refreshed. */
    public static final long SOURCE_TIME_DELAY = 10 * 60 * 1000L;
    /** Period of SyncTask (resend cached reports, refresh the token). */
    public static final long SYNC_PERIOD = 60 * 1000L;
    /** Delay of the network ping (UrlPingTask) after the config arrives. */
    public static final long PING_DELAY = 5 * 1000L;
}
