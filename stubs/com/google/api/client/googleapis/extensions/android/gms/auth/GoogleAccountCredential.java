// Stands in for google-api-client-android's GoogleAccountCredential (it needs Play services' token service, a
// sign-in service that is not rebuilt): each request carries the selected account as its bearer token, which the
// API replacement server reads as the signed-in user.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private String accountName;

    /**
     * The scopes are dropped, while the library asks Play services for an OAuth token covering
     * them.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (accountName != null) {
            request.getHeaders().setAuthorization("Bearer " + accountName);
        }
    }
}
