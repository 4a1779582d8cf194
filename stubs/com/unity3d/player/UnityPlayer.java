// Stand-in for the Unity engine (com.unity3d.player.UnityPlayer): no engine, it records what the activity sends to it
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** The activity that created the player, as Unity sets it. */
    public static Activity currentActivity;

    /** Every UnitySendMessage call in order, as {object, method, payload}; tests read and clear it. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public View getView() {
        return this;
    }

    /** No engine runs behind the stand-in, so no event is consumed. */
    public boolean injectEvent(InputEvent event) {
        return false;
    }

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + payload);
        sentMessages.add(new String[]{gameObject, method, payload});
    }
}
