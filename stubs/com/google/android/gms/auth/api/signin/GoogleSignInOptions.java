// Stand-in for Google Sign-In (GoogleSignInOptions)
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String idTokenClient;
    final boolean email;

    private GoogleSignInOptions(String idTokenClient, boolean email) {
        this.idTokenClient = idTokenClient;
        this.email = email;
    }

    public static final class Builder {
        private String idTokenClient;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            this.idTokenClient = options.idTokenClient;
            this.email = options.email;
        }

        public Builder requestIdToken(String serverClientId) {
            this.idTokenClient = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.email = true;
            return this;
        }

        /**
         * Records nothing here, unlike Google Sign-In, which adds the profile scope.
         */
        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClient, email);
        }
    }
}
