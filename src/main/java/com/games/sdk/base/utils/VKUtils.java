package com.games.sdk.base.utils;

import android.app.Activity;
import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The VK SDK (used only when it is packaged; SdkUtils2 checks first).
 */
public class VKUtils {
    public static void init(Application application) {
        VKSdk.initialize(application);
    }

    /**
     * Opens VK's login; the result comes to the activity's onActivityResult (VKSdk.onActivityResult).
     */
    public static void login(Activity activity, String... scope) {
        VKSdk.login(activity, scope);
    }
}
