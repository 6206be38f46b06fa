// Stands in for Play services' GoogleSignInOptions: what a sign-in asks for (the stand-in always gives the email,
// the scopes and an ID token).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions base) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope) {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        /**
         * Every request and scope given to the builder is dropped, while Play services' options
         * keep each one.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
