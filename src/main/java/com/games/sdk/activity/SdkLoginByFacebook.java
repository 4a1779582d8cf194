/*
 * Runs the Facebook login through FacebookLoginHelper and closes with a result code for the screen
 * that started it. The listener is set before login starts, so every outcome reaches it.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.games.sdk.activity.helper.FacebookLoginHelper;

/**
 * Facebook sign-in for the bind and login screens: RESULT_OK once signed in (the caller reads the
 * current AccessToken), 2 when the user cancels, RESULT_CANCELED on an error.
 */
public class SdkLoginByFacebook extends SdkBaseActivity {

    FacebookLoginHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginHelper = new FacebookLoginHelper(this);
        loginHelper.setLoginListener(new FacebookLoginHelper.FacebookLoginListener() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onCancel() {
                // 2 is the cancel code the calling screens check for, so they can stay silent.
                setResult(2);
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        loginHelper.login(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the helper, which needs it to complete the login started in
        // onCreate.
        loginHelper.onActivityResult(requestCode, resultCode, data);
    }
}
