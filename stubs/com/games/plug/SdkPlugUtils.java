// Stand-in for the Plug community module (com.games.plug.SdkPlugUtils): no community screens; records each call, for runs and tests
package com.games.plug;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkPlugUtils {

    /** Each call as "name arg…". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Activity activity, String clientId, String clientSecret, int cafeId, boolean isPortrait) {
        record("init " + clientId + " " + clientSecret + " " + cafeId + " " + isPortrait);
    }

    public static void startHome(Activity activity, boolean isPortrait) {
        record("startHome " + isPortrait);
    }

    public static void startWidget(Activity activity) {
        record("startWidget");
    }

    public static void setWidgetStartPosition(Activity activity, boolean isLeft, int heightPercentage) {
        record("setWidgetStartPosition " + isLeft + " " + heightPercentage);
    }

    public static void stopWidget(Activity activity) {
        record("stopWidget");
    }

    public static void startRecord(Activity activity) {
        record("startRecord");
    }

    public static void stopRecord() {
        record("stopRecord");
    }

    public static void startWrite(Activity activity, int style, String preStr) {
        record("startWrite " + style + " " + preStr);
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("[plug] " + call);
    }
}
