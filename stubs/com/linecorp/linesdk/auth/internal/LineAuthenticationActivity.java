// Stand-in for the LINE SDK's login screen (LineAuthenticationActivity): shows nothing; it answers at once with LineLoginApi.outcome / LineLoginApi.account
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineAuthenticationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] acc = LineLoginApi.account;
        if (LineLoginApi.outcome == LineLoginApi.Outcome.SUCCESS && acc != null) {
            setResult(RESULT_OK, new Intent().putExtra("responseCode", LineApiResponseCode.SUCCESS.name())
                    .putExtra("userId", acc[0]).putExtra("displayName", acc[1]).putExtra("accessToken", acc[2]));
        } else {
            LineApiResponseCode code = LineLoginApi.outcome == LineLoginApi.Outcome.ERROR
                    ? LineApiResponseCode.SERVER_ERROR : LineApiResponseCode.CANCEL;
            setResult(RESULT_CANCELED, new Intent().putExtra("responseCode", code.name()));
        }
        finish();
    }
}
