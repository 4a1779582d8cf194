// Stand-in for the VK SDK 1.x (VKSdk): no VK account screen; a login ends cancelled unless the run or test set `outcome` and `account`
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.lang.reflect.Method;

public class VKSdk {

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. SUCCESS needs `account`. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The account a SUCCESS logs in: {userId, accessToken, email}. */
    public static volatile String[] account;

    /** The request code of VK's authorization screen. */
    public static final int VK_SDK_REQUEST_CODE = 10485;

    private static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isLoggedIn() {
        VKAccessToken t = VKAccessToken.currentToken();
        return t != null && !t.isExpired();
    }

    public static void logout() {
        VKAccessToken.setCurrentToken(null);
    }

    /** The authorization screen's answer arrives in the activity's onActivityResult, as with the SDK. */
    public static void login(final Activity activity, String... scope) {
        final Outcome chosen = outcome;
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            if (chosen == Outcome.SUCCESS && account != null) {
                resultCode = Activity.RESULT_OK;
                data.putExtra("vk_outcome", "success");
            } else if (chosen == Outcome.ERROR) {
                data.putExtra("vk_outcome", "error");
            }
            deliver(activity, VK_SDK_REQUEST_CODE, resultCode, data);
        });
    }

    static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        String result = data == null ? null : data.getStringExtra("vk_outcome");
        String[] acc = account;
        if (resultCode == Activity.RESULT_OK && "success".equals(result) && acc != null) {
            VKAccessToken token = new VKAccessToken();
            token.userId = acc[0];
            token.accessToken = acc[1];
            token.email = acc.length > 2 ? acc[2] : null;
            VKAccessToken.setCurrentToken(token);
            callback.onResult(token);
        } else if ("error".equals(result)) {
            callback.onError(new VKError(VKError.VK_REQUEST_HTTP_FAILED));
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }
}
