// Stand-in for Google Mobile Ads (RewardedAd): no ad network; whether an ad loads, shows and rewards is the static setting `outcome` that a run or test chooses
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {

    public enum Outcome {
        /** the load fails with code 3 (no ad to show) */
        NO_FILL,
        /** the ad loads but fails to show (code 0) */
        SHOW_FAILS,
        /** the ad loads and shows; the user closes it before earning the reward */
        CLOSED_WITHOUT_REWARD,
        /** the ad loads and shows, the user earns the reward, then closes it */
        REWARDED
    }

    /** Chosen by the run or test. */
    public static volatile Outcome outcome = Outcome.NO_FILL;
    /** The reward item the ad unit gives, chosen by the run or test. */
    public static volatile String rewardType = "";
    public static volatile int rewardAmount = 1;
    /** What an impression earns (precise, in micros of paidCurrency), chosen by the run or test (0: no paid event). */
    public static volatile long paidValueMicros;
    public static volatile String paidCurrency = "USD";
    /** The options of the last ad shown, for tests. */
    public static volatile ServerSideVerificationOptions lastShownOptions;

    private static final Handler main = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final Context context;
    private boolean loaded;
    private boolean shown;
    private ServerSideVerificationOptions serverSideVerificationOptions;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    /** 19.x */
    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    private static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    /** 20+ */
    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        final RewardedAd ad = new RewardedAd(context, adUnitId);
        request.logTestDeviceHint(context);
        main.post(() -> {
            if (outcome == Outcome.NO_FILL) {
                callback.onAdFailedToLoad(noFill());
            } else {
                ad.loaded = true;
                callback.onAdLoaded(ad);
            }
        });
    }

    /** 19.x */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        request.logTestDeviceHint(context);
        main.post(() -> {
            if (outcome == Outcome.NO_FILL) {
                callback.onRewardedAdFailedToLoad(noFill());
            } else {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded && !shown;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() {
        return serverSideVerificationOptions;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.serverSideVerificationOptions = options;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    private RewardItem rewardItem() {
        final String type = rewardType;
        final int amount = rewardAmount;
        return new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    /** 19.x */
    public void show(Activity activity, final RewardedAdCallback callback) {
        main.post(() -> {
            if (!isLoaded() || outcome == Outcome.SHOW_FAILS) {
                callback.onRewardedAdFailedToShow(new AdError(shown ? 1 : 0, "The ad could not be shown.", "com.google.android.gms.ads"));
                return;
            }
            shown = true;
            lastShownOptions = serverSideVerificationOptions;
            callback.onRewardedAdOpened();
            if (outcome == Outcome.REWARDED) {
                callback.onUserEarnedReward(rewardItem());
            }
            callback.onRewardedAdClosed();
        });
    }

    /** 20+ */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        main.post(() -> {
            FullScreenContentCallback fsc = fullScreenContentCallback;
            if (!isLoaded() || outcome == Outcome.SHOW_FAILS) {
                if (fsc != null) fsc.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0, "The ad could not be shown.", "com.google.android.gms.ads"));
                return;
            }
            shown = true;
            lastShownOptions = serverSideVerificationOptions;
            if (fsc != null) fsc.onAdShowedFullScreenContent();
            if (onPaidEventListener != null && paidValueMicros > 0) {
                onPaidEventListener.onPaidEvent(new com.google.android.gms.ads.AdValue(3, paidCurrency, paidValueMicros));
            }
            if (outcome == Outcome.REWARDED) {
                listener.onUserEarnedReward(rewardItem());
            }
            if (fsc != null) fsc.onAdDismissedFullScreenContent();
        });
    }
}
