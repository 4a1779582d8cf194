/*
 * Wraps the Facebook LoginManager for the SDK screens. Each helper registers a callback on a
 * process-wide CallbackManager and passes results to the listener it holds, if one is set. login
 * starts the sign-in, and the host activity must forward its onActivityResult here so the manager
 * can deliver the result.
 */
package com.games.sdk.activity.helper;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in for the SDK screens: one shared CallbackManager (the share dialog registers on
 * it too), the login result handed to a listener.
 */
public class FacebookLoginHelper {

    public interface FacebookLoginListener {
        void onSuccess(LoginResult loginResult);

        void onCancel();

        void onError(FacebookException exception);
    }

    /**
     * Lazily created and shared by every helper and by the share dialog, so all of them read their
     * results from the same manager.
     */
    private static CallbackManager callbackManager;

    private FacebookLoginListener listener;

    /**
     * Synchronized so that two threads calling at once still create only one manager.
     */
    public static synchronized CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public FacebookLoginHelper(Activity activity) {
        // Registers with the shared manager; results reach whichever listener is set on this
        // helper when they arrive.
        LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // With no listener set, the result is dropped.
                if (listener != null) {
                    listener.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void setLoginListener(FacebookLoginListener listener) {
        this.listener = listener;
    }

    /**
     * Logged in means a current access token exists and has not expired.
     */
    public boolean isLoggedIn(Activity activity) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    public void login(Activity activity) {
        // Only read permissions are asked for, the public profile and email.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding from the host activity, the login callbacks above never fire.
        getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
