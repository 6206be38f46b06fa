// Stands in for the Facebook SDK's AccessToken (the SDK needs Facebook's servers; sign-in service, not rebuilt): the
// signed-in user's token and the permissions the login granted.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    private final String token, userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        // This hands out the token's own mutable set, which GraphRequest edits when a permission
        // is revoked; the SDK's AccessToken returns an unmodifiable set.
        return permissions;
    }
}
