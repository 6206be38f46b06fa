// Stands in for Play services' Google sign-in (a sign-in service, not rebuilt): signed out until the user signs in
// through the sign-in intent. The sign-in screen's result names the account chosen (AccountManager.KEY_ACCOUNT_NAME,
// optional "displayName"; none: cancelled); it stays signed in for every client until signOut, as Play services
// keeps it outside the app, and gets a fresh ID token each sign-in.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static volatile GoogleSignInAccount signedIn;

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = signedIn;
        return new OptionalPendingResult<>(new GoogleSignInResult(account,
                new Status(account != null ? GoogleSignInStatusCodes.SUCCESS : GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (name == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String displayName = data.getStringExtra("displayName");
        // The ID token here is a random UUID, given whether or not one was requested, and not a
        // signed token like those Play services issues.
        signedIn = new GoogleSignInAccount(name, displayName != null ? displayName : name.split("@")[0],
                UUID.randomUUID().toString());
        return new GoogleSignInResult(signedIn, new Status(GoogleSignInStatusCodes.SUCCESS));
    }

    public OptionalPendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new OptionalPendingResult<>(new Status(GoogleSignInStatusCodes.SUCCESS));
    }
}
