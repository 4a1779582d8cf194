/*
 * Starts the LINE login intent for the channel id in the line_app_channelId setting, then maps the
 * returned LineLoginResult to this page's result code and extras and closes.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.games.sdk.base.utils.SdkUtils;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;

/**
 * LINE sign-in for the bind and login screens (channel id: setting line_app_channelId):
 * RESULT_OK with "display_name" and "accessToken", 2 when the user cancels, RESULT_CANCELED on an
 * error.
 */
public class SdkLoginByLine extends SdkBaseActivity {

    static final int REQUEST_LINE_LOGIN = 9002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                .scopes(Arrays.asList(Scope.PROFILE)).build();
        startActivityForResult(LineLoginApi.getLoginIntent(this, SdkUtils.getSetting("line_app_channelId"), params),
                REQUEST_LINE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes leave the page open and still waiting.
        if (requestCode != REQUEST_LINE_LOGIN) {
            return;
        }
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // Only SUCCESS reads the profile and the credential; CANCEL gives 2, and every other
        // response code gives RESULT_CANCELED.
        if (result.getResponseCode() == LineApiResponseCode.SUCCESS) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("display_name", result.getLineProfile().getDisplayName())
                    .putExtra("accessToken", result.getLineCredential().getAccessToken().getTokenString()));
        } else if (result.getResponseCode() == LineApiResponseCode.CANCEL) {
            setResult(2);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
