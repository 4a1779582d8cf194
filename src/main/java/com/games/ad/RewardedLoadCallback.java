/*
 * Each instance serves one SdkRewardedActivity and only relays: it logs under the activity's TAG
 * and calls show or setResultInfo on it.
 */
package com.games.ad;

import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Load events of SdkRewardedActivity's ad: loaded → show it; failed → ERROR_LOAD_FAIL with the ad
 * service's reason.
 */
public class RewardedLoadCallback extends RewardedAdLoadCallback {

    private final SdkRewardedActivity activity;

    public RewardedLoadCallback(SdkRewardedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRewardedAdLoaded() {
        Log.d(activity.TAG, "rewarded ad loaded");
        activity.show();
    }

    @Override
    public void onRewardedAdFailedToLoad(int errorCode) {
        Log.d(activity.TAG, "rewarded ad failed to load: " + errorCode);
        // The message is the local text for ERROR_LOAD_FAIL followed directly by the ad service's
        // reason, with no separator.
        activity.setResultInfo(SdkAdUtils.ERROR_LOAD_FAIL, SdkAdUtils.getLocalErrorMessage(SdkAdUtils.ERROR_LOAD_FAIL)
                + SdkAdUtils.getLoadErrorMessage(errorCode));
    }
}
