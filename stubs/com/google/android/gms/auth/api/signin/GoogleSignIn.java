// Stand-in for Google Sign-In (GoogleSignIn): no Google account screen; the sign-in ends cancelled unless the run or test set `outcome` and `account`
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. SUCCESS needs `account`. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The account a SUCCESS signs in: {id, idToken, email, displayName}. */
    public static volatile String[] account;

    /** CommonStatusCodes.INTERNAL_ERROR */
    static final int INTERNAL_ERROR = 8;

    private static volatile GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    /** Reads the answer the sign-in screen (internal.SignInHubActivity) handed back. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(INTERNAL_ERROR)));
        }
        String id = data.getStringExtra("id");
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(data.getIntExtra("status", INTERNAL_ERROR))));
        }
        lastSignedIn = new GoogleSignInAccount(id, data.getStringExtra("idToken"), data.getStringExtra("email"),
                data.getStringExtra("displayName"));
        return Tasks.forResult(lastSignedIn);
    }

    static void signOut() {
        lastSignedIn = null;
    }
}
