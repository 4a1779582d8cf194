// Stand-in for Google Sign-In's account screen (SignInHubActivity): shows nothing; it answers at once with GoogleSignIn.outcome / GoogleSignIn.account
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] acc = GoogleSignIn.account;
        if (GoogleSignIn.outcome == GoogleSignIn.Outcome.SUCCESS && acc != null) {
            Intent in = getIntent();
            // The display name comes back whatever was requested, unlike Google Sign-In, which
            // leaves it null without the profile scope.
            setResult(RESULT_OK, new Intent()
                    .putExtra("id", acc[0])
                    .putExtra("idToken", in.getBooleanExtra("requestIdToken", false) ? acc[1] : null)
                    .putExtra("email", in.getBooleanExtra("requestEmail", false) ? acc[2] : null)
                    .putExtra("displayName", acc[3]));
        } else {
            // GoogleSignInStatusCodes SIGN_IN_FAILED / SIGN_IN_CANCELLED
            setResult(RESULT_CANCELED, new Intent().putExtra("status",
                    GoogleSignIn.outcome == GoogleSignIn.Outcome.ERROR ? 12500 : 12501));
        }
        finish();
    }
}
