// Stand-in for the KTPlay SDK (KTPlay): no community window; show() (after startWithAppKey) records "show" and opens and closes it at once (appear, then disappear listener); records logout and release; a run or test fires the availability and sound events (statusChanges, soundStarts, soundStops) and hands out a reward with dispatchReward
package com.ktplay.open;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    public interface OnSoundStartListener {
        void onSoundStart();
    }

    public interface OnSoundStopListener {
        void onSoundStop();
    }

    /** Each call that reached the community: "show", "logout", "release", for runs and tests. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static volatile boolean started;
    private static volatile OnAppearListener appearListener;
    private static volatile OnDisappearListener disappearListener;
    private static volatile OnAvailabilityChangedListener availabilityListener;
    private static volatile OnDispatchRewardsListener rewardsListener;
    private static volatile OnSoundStartListener soundStartListener;
    private static volatile OnSoundStopListener soundStopListener;

    public static void startWithAppKey(Context context, String appKey, String appSecret) {
        started = true;
        OnAvailabilityChangedListener l = availabilityListener;
        if (l != null) l.onAvailabilityChanged(true);
    }

    public static void show() {
        if (!started) return;
        record("show");
        OnAppearListener a = appearListener;
        if (a != null) a.onAppear();
        OnDisappearListener d = disappearListener;
        if (d != null) d.onDisappear();
    }

    public static void logout() {
        record("logout");
    }

    public static void release() {
        record("release");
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

    public static void setOnSoundStartListener(OnSoundStartListener listener) {
        soundStartListener = listener;
    }

    public static void setOnSoundStopListener(OnSoundStopListener listener) {
        soundStopListener = listener;
    }

    /** For runs and tests: KTPlay hands the player a reward (after startWithAppKey). */
    public static void dispatchReward(KTRewardItem reward) {
        OnDispatchRewardsListener l = rewardsListener;
        if (started && l != null) l.onDispatchRewards(reward);
    }

    /** For runs and tests: the community becomes available or unavailable. */
    public static void statusChanges(boolean isEnabled) {
        OnAvailabilityChangedListener l = availabilityListener;
        if (l != null) l.onAvailabilityChanged(isEnabled);
    }

    /** For runs and tests: the community starts playing a sound. */
    public static void soundStarts() {
        OnSoundStartListener l = soundStartListener;
        if (l != null) l.onSoundStart();
    }

    /** For runs and tests: the community stops playing a sound. */
    public static void soundStops() {
        OnSoundStopListener l = soundStopListener;
        if (l != null) l.onSoundStop();
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("[ktplay] " + call);
    }
}
