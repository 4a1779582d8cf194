/*
 * Receives the game's reply to the survey screen's extension-value request and passes the address
 * to SdkQuestionnaireActivity.loadQuestionnaireUrl on the UI thread. An error and a null answer
 * both arrive there as null.
 */
package com.games.sdk.activity;

import com.games.sdk.SdkCallback;

/**
 * The game's answer to the survey screen's getExtendValue("survey", ...): the survey address.
 */
class SurveyCallback implements SdkCallback {

    private final SdkQuestionnaireActivity activity;

    SurveyCallback(SdkQuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(final Object data) {
        // The game may answer from any thread, so loading the page is posted to the activity's UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any non-null answer is turned into a string with toString, so the game may
                // return something other than a String.
                activity.loadQuestionnaireUrl(data == null ? null : data.toString());
            }
        });
    }

    @Override
    public void error(String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadQuestionnaireUrl(null);
            }
        });
    }
}
