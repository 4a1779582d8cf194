// Stand-in for Twitter Kit tweet composer (ComposerActivity): posts nothing; it answers with the composer's broadcast chosen by the run or test (cancel unless set)
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity {

    public enum Outcome {
        CANCEL, SUCCESS, FAILURE
    }

    /** Chosen by the run or test. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The tweet id a SUCCESS reports. */
    public static volatile long tweetId;

    static final String EXTRA_TEXT = "EXTRA_TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result;
        if (outcome == Outcome.SUCCESS) {
            result = new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS").putExtra("EXTRA_TWEET_ID", tweetId);
        } else if (outcome == Outcome.FAILURE) {
            result = new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE").putExtra("EXTRA_RETRY_INTENT", getIntent());
        } else {
            result = new Intent("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL");
        }
        result.setPackage(getPackageName());
        sendBroadcast(result);
        finish();
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            if (session == null) {
                throw new IllegalStateException("Must set a TwitterSession");
            }
            // The session is checked but not put in the intent, while Twitter Kit passes its token
            // on to the composer.
            return new Intent(context, ComposerActivity.class).putExtra(EXTRA_TEXT, text);
        }
    }
}
