// Stand-in for Twitter Kit (TwitterAuthClient): no Twitter account screen; the login fails as cancelled unless the run or test set `outcome` and `account`
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. SUCCESS needs `account`. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The account a SUCCESS logs in: {userId, userName, token, secret}. */
    public static volatile String[] account;

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final Outcome chosen = outcome;
        final String[] acc = account;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (chosen == Outcome.SUCCESS && acc != null) {
                callback.success(new Result<>(new TwitterSession(new TwitterAuthToken(acc[2], acc[3]), Long.parseLong(acc[0]), acc[1])));
            } else if (chosen == Outcome.ERROR) {
                callback.failure(new TwitterException("Authorization failed"));
            } else {
                callback.failure(new TwitterException("Authorization failed, request was canceled."));
            }
        });
    }

    public int getRequestCode() {
        return 140;
    }

    /** The stand-in answers authorize() directly, so no activity result is Twitter's. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
