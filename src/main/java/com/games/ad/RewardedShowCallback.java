package com.games.ad;

import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

/**
 * Show events of SdkRewardedActivity's ad: closed after the reward was earned → ERROR_AD_CLOSE
 * (the code SdkAdActivity reports as done), closed before → ERROR_AD_CANCEL, failed to show →
 * ERROR_AD_SHOW_FAIL with the ad service's reason.
 */
public class RewardedShowCallback extends RewardedAdCallback {

    private final SdkRewardedActivity activity;
    private boolean rewarded;

    public RewardedShowCallback(SdkRewardedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRewardedAdOpened() {
        activity.isOpened.set(true);
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {
        Log.d(activity.TAG, "reward earned: " + (reward == null ? "" : reward.getAmount() + " " + reward.getType()));
        rewarded = true;
    }

    @Override
    public void onRewardedAdClosed() {
        int code = rewarded ? SdkAdUtils.ERROR_AD_CLOSE : SdkAdUtils.ERROR_AD_CANCEL;
        activity.setResultInfo(code, SdkAdUtils.getLocalErrorMessage(code));
    }

    @Override
    public void onRewardedAdFailedToShow(int errorCode) {
        activity.setResultInfo(SdkAdUtils.ERROR_AD_SHOW_FAIL, SdkAdUtils.getLocalErrorMessage(SdkAdUtils.ERROR_AD_SHOW_FAIL)
                + SdkAdUtils.getShowErrorMessage(errorCode));
    }
}
