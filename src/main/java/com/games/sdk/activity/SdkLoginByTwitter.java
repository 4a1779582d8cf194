/*
 * Authorizes with Twitter through TwitterAuthClient and closes with a result for the screen that
 * started it. On success the session is saved in SdkGlobals, then done packs the user name and
 * token pair into the result. onActivityResult passes every result to the same client so that
 * authorize can finish.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.games.sdk.base.utils.SdkGlobals;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Twitter sign-in for the bind, login and share screens: RESULT_OK with "name", "email", "token"
 * * and "secret" ("email" empty: the sign-in gives none); the session is kept for the tweet composer (SdkGlobals.twitterSession). 2 when the
 * user cancels, RESULT_CANCELED on an error.
 */
public class SdkLoginByTwitter extends SdkBaseActivity {

    TwitterAuthClient authClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created before authorize so that onActivityResult can hand the Twitter
        // screen's result back to it.
        authClient = new TwitterAuthClient();
        authClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;
                // The session is stored before done so that the tweet composer can use it later.
                SdkGlobals.twitterSession = session;
                done(session, "");
            }

            @Override
            public void failure(TwitterException exception) {
                // Cancellation is detected only from the message text: a message containing
                // "cancel" in any case gives 2, while a null exception or any other message gives
                // RESULT_CANCELED.
                setResult(exception != null && String.valueOf(exception.getMessage()).toLowerCase().contains("cancel")
                        ? 2 : RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Its one caller passes "" for email; the token and secret come from the session's auth token.
     */
    private void done(TwitterSession session, String email) {
        TwitterAuthToken token = session.getAuthToken();
        setResult(RESULT_OK, new Intent()
                .putExtra("name", session.getUserName())
                .putExtra("email", email)
                .putExtra("token", token.token)
                .putExtra("secret", token.secret));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        authClient.onActivityResult(requestCode, resultCode, data);
    }
}
