// Stand-in for the KTPlay SDK (KTPlay): no community window; show() opens and closes it at once (appear, then disappear listener); a run or test hands out a reward with dispatchReward
package com.ktplay.open;

import android.content.Context;

public class KTPlay {

    public interface OnAppearListener {
        void onAppear();
    }

    public interface OnDisappearListener {
        void onDisappear();
    }

    public interface OnAvailabilityChangedListener {
        void onAvailabilityChanged(boolean isEnabled);
    }

    public interface OnDispatchRewardsListener {
        void onDispatchRewards(KTRewardItem reward);
    }

    private static volatile boolean started;
    private static volatile OnAppearListener appearListener;
    private static volatile OnDisappearListener disappearListener;
    private static volatile OnAvailabilityChangedListener availabilityListener;
    private static volatile OnDispatchRewardsListener rewardsListener;

    public static void startWithAppKey(Context context, String appKey, String appSecret) {
        started = true;
        OnAvailabilityChangedListener l = availabilityListener;
        if (l != null) l.onAvailabilityChanged(true);
    }

    public static void show() {
        if (!started) return;
        OnAppearListener a = appearListener;
        if (a != null) a.onAppear();
        OnDisappearListener d = disappearListener;
        if (d != null) d.onDisappear();
    }

    public static void setOnAppearListener(OnAppearListener listener) {
        appearListener = listener;
    }

    public static void setOnDisappearListener(OnDisappearListener listener) {
        disappearListener = listener;
    }

    public static void setOnAvailabilityChangedListener(OnAvailabilityChangedListener listener) {
        availabilityListener = listener;
    }

    public static void setOnDispatchRewardsListener(OnDispatchRewardsListener listener) {
        rewardsListener = listener;
    }

    /** For runs and tests: KTPlay hands the player a reward (after startWithAppKey). */
    public static void dispatchReward(KTRewardItem reward) {
        OnDispatchRewardsListener l = rewardsListener;
        if (started && l != null) l.onDispatchRewards(reward);
    }
}
