// Stand-in for the VK SDK 2.x (VK): no VK account screen or API; a login ends cancelled unless the run or test set `outcome` and `account`; API methods answer what VK.setResponse set
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VK {

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. SUCCESS needs `account`. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The account a SUCCESS logs in: {userId, accessToken, email}. */
    public static volatile String[] account;

    /** The request code of VK's authorization screen. */
    public static final int VK_AUTH_REQUEST_CODE = 282;

    static final Map<String, String> responses = new ConcurrentHashMap<>();
    private static volatile VKAccessToken token;
    private static final VKApiManager apiManager = new VKApiManager();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private VK() {
    }

    /** API method -> response JSON ({"response": ...}), set by the run or test. */
    public static void setResponse(String method, String json) {
        responses.put(method, json);
    }

    public static void clearResponses() {
        responses.clear();
    }

    public static boolean isLoggedIn() {
        VKAccessToken t = token;
        return t != null && t.isValid();
    }

    public static void logout() {
        token = null;
    }

    public static VKApiManager getApiManager() {
        return apiManager;
    }

    /** The authorization screen's answer arrives in the activity's onActivityResult, as with the SDK. */
    public static void login(final Activity activity, Collection<VKScope> scopes) {
        final Outcome chosen = outcome;
        main.post(() -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            if (chosen == Outcome.SUCCESS && account != null) {
                resultCode = Activity.RESULT_OK;
                data.putExtra("vk_outcome", "success");
            } else if (chosen == Outcome.ERROR) {
                data.putExtra("vk_outcome", "error");
            }
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, VK_AUTH_REQUEST_CODE, resultCode, data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != VK_AUTH_REQUEST_CODE) {
            return false;
        }
        String result = data == null ? null : data.getStringExtra("vk_outcome");
        String[] acc = account;
        if (resultCode == Activity.RESULT_OK && "success".equals(result) && acc != null) {
            token = new VKAccessToken(acc[0], acc[1], acc.length > 2 ? acc[2] : null);
            callback.onLogin(token);
        } else if ("error".equals(result)) {
            callback.onLoginFailed(VKAuthCallback.UNKNOWN_ERROR);
        } else {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
        }
        return true;
    }

    /** Runs the command against the stand-in API and answers on the main thread. */
    public static <T> void execute(ApiCommand<T> command, final VKApiCallback<T> callback) {
        try {
            final T result = command.execute(apiManager);
            main.post(() -> callback.success(result));
        } catch (final Exception e) {
            main.post(() -> callback.fail(e));
        }
    }
}
