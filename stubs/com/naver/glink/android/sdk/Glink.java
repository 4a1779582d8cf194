// Stand-in for the Naver Cafe Plug SDK (Glink): no community screens; startHome and stop call the started and stopped listeners; records each call as "name arg…" for runs and tests
package com.naver.glink.android.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Glink {

    public interface OnSdkStartedListener {
        void onSdkStarted();
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static volatile OnSdkStartedListener startedListener;
    private static volatile OnSdkStoppedListener stoppedListener;

    public static void init(Activity activity, String clientId, String clientSecret, int cafeId) {
        calls.add("init " + clientId + " " + cafeId);
    }

    public static void startHome(Activity activity) {
        calls.add("startHome");
        OnSdkStartedListener l = startedListener;
        if (l != null) l.onSdkStarted();
    }

    public static void stop(Activity activity) {
        calls.add("stop");
        OnSdkStoppedListener l = stoppedListener;
        if (l != null) l.onSdkStopped();
    }

    /**
     * This only records the call and no widget appears, unlike the Cafe Plug SDK, which shows its
     * floating widget.
     */
    public static void startWidget(Activity activity) {
        calls.add("startWidget");
    }

    public static void stopWidget(Activity activity) {
        calls.add("stopWidget");
    }

    public static void showWidgetWhenUnloadSdk(Activity activity, boolean show) {
        calls.add("showWidgetWhenUnloadSdk " + show);
    }

    public static void setWidgetStartPosition(Activity activity, boolean isLeft, int heightPercentage) {
        calls.add("setWidgetStartPosition " + isLeft + " " + heightPercentage);
    }

    public static void setOnSdkStartedListener(OnSdkStartedListener listener) {
        startedListener = listener;
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        stoppedListener = listener;
    }
}
