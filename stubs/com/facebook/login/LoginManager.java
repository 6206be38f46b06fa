// Stands in for the Facebook SDK's LoginManager (Facebook's login is a sign-in service, not rebuilt): signed out
// until the user logs in through the login screen it starts (request code 64206). That screen's result names the
// user ("user_id", "name"; RESULT_CANCELED: cancelled) and grants the permissions asked for; logging in as another
// user while one is logged in fails as the SDK does.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager instance = new LoginManager();
    private Collection<String> asked = new ArrayList<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Read and publish permissions are not told apart here; the SDK throws a FacebookException
        // when a publish permission goes to the read login or a read permission to the publish
        // login.
        logIn(fragment, permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment, permissions);
    }

    private void logIn(Fragment fragment, Collection<String> permissions) {
        asked = new ArrayList<>(permissions);
        fragment.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String userId = data != null ? data.getStringExtra("user_id") : null;
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (resultCode == Activity.RESULT_CANCELED || userId == null) {
                    callback.onCancel();
                } else if (current != null && !current.getUserId().equals(userId)) {
                    callback.onError(new FacebookException("User logged in as different Facebook user."));
                } else {
                    Set<String> granted = new HashSet<>(asked);
                    if (current != null) {
                        granted.addAll(current.getPermissions());
                    }
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, granted);
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name")));
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
