/*
 * Starts the Google sign-in intent, asking for the email and an id token for the server client id
 * in google_server_client_id. It then turns the result into this page's result and closes.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in for the bind and login screens: RESULT_OK with "name", "email" and "token" (the
 * id token), 2 when the user cancels, RESULT_CANCELED on an error.
 */
public class SdkLoginByGoogle extends SdkBaseActivity {

    static final int REQUEST_SIGN_IN = 9001;
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken(getString(R.string.google_server_client_id)).build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes leave the page open and still waiting.
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when sign-in fails; status 12501 maps to 2 and any
            // other status to RESULT_CANCELED.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            setResult(RESULT_OK, new Intent()
                    .putExtra("name", account.getDisplayName())
                    .putExtra("email", account.getEmail())
                    .putExtra("token", account.getIdToken()));
        } catch (ApiException e) {
            setResult(e.getStatusCode() == SIGN_IN_CANCELLED ? 2 : RESULT_CANCELED);
        }
        finish();
    }
}
