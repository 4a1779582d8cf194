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
        calls.add("init " + clientId + " " + cafeId + " " + isPortrait);
    }

    public static void startHome(Activity activity, boolean isPortrait) {
        calls.add("startHome " + isPortrait);
    }

    public static void startWidget(Activity activity) {
        calls.add("startWidget");
    }

    public static void setWidgetStartPosition(Activity activity, boolean isLeft, int heightPercentage) {
        calls.add("setWidgetStartPosition " + isLeft + " " + heightPercentage);
    }

    public static void stopWidget(Activity activity) {
        calls.add("stopWidget");
    }

    public static void startRecord(Activity activity) {
        calls.add("startRecord");
    }

    public static void stopRecord() {
        calls.add("stopRecord");
    }

    public static void startWrite(Activity activity, int style, String preStr) {
        calls.add("startWrite " + style + " " + preStr);
    }
}
