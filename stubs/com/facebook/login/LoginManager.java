// Stand-in for Facebook Login (LoginManager): no Facebook account screen; the login ends cancelled unless the run or test set `account` (and `outcome`)
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. SUCCESS needs `account`. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The account a SUCCESS logs in: {userId, name, accessToken}. */
    public static volatile String[] account;

    private static final LoginManager instance = new LoginManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // Ignores the CallbackManager and keeps the callback here; in the SDK results reach it
        // only through CallbackManager.onActivityResult.
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        this.callback = null;
    }

    /**
     * Opens no login screen and ignores the activity; outcome and account are read at call time
     * and the result is posted on the main thread, with SUCCESS and no account ending in onCancel.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final Outcome chosen = outcome;
        final String[] acc = account;
        main.post(() -> {
            if (cb == null) return;
            if (chosen == Outcome.SUCCESS && acc != null) {
                AccessToken token = new AccessToken(acc[2], "", acc[0],
                        permissions == null ? new HashSet<String>() : new HashSet<>(permissions), null);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(acc[0], acc[1]));
                cb.onSuccess(new LoginResult(token));
            } else if (chosen == Outcome.ERROR) {
                cb.onError(new FacebookException("Login failed"));
            } else {
                cb.onCancel();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
