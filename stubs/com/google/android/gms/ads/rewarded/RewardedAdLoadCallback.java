// Stand-in for Google Mobile Ads (RewardedAdLoadCallback): the 19.x members (onRewardedAd*) and the 20+ members (onAd*)
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    /** 20+: RewardedAd.load */
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    /** 20+: RewardedAd.load */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /** 19.x: rewardedAd.loadAd */
    public void onRewardedAdLoaded() {
    }

    /** 19.x: rewardedAd.loadAd */
    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
        onRewardedAdFailedToLoad(loadAdError.getCode());
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
