/*
 * Keeps one process-wide Facebook sign-in helper: it starts a read-permission login, fetches the
 * user's name once the SDK reports success, and stores the token and name in an Account. Login
 * results reach the callback registered here only through this object's CallbackManager, so the
 * host must pass activity results to handleActivityResult. getAccessToken and isLoggedIn read the
 * SDK's current AccessToken and Profile rather than the stored Account, and FacebookLiveBroadcast
 * relies on them for every request and poll.
 */
package com.zenlavik.fnmulticam.live.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.live.model.Account;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Live Stream 를 위한 계정 로그인 및 로그아웃 Class
 */
public class FacebookLoginManager {
    private static FacebookLoginManager instance;
    private Context context;
    /**
     * Filled only after a successful profile request in login; logout does not change it.
     */
    private Account tokenStore;
    private CallbackManager callbackManager;
    private LoginListener listener;
    private LogoutListener statusListener;

    public interface LogoutListener {
        void onLogout(LiveStream2.Platform platform);
    }

    public interface LoginListener {
        void onLoginSuccess(LiveStream2.Platform platform);
        void onLoginError(LiveStream2.Platform platform, String message);
        void onLoginConflict(LiveStream2.Platform platform, String message);
    }


    private FacebookLoginManager(Context context) {
        this.context = context;
        callbackManager = CallbackManager.Factory.create();
        tokenStore = new Account();
    }

    public static FacebookLoginManager getInstance(Context context) {
        // Creation is guarded by a lock on LiveManager.class, and only the first caller's context
        // is kept; later contexts passed here are ignored.
        synchronized (LiveManager.class) {
            if (instance == null) {
                instance = new FacebookLoginManager(context);
            }
        }
        return instance;
    }

    public AccessToken getAccessToken() {
        // Reads the SDK's current token directly, not the token saved in tokenStore.
        return AccessToken.getCurrentAccessToken();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with this request code are passed on; results with any other code are
        // dropped here.
        if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void login(final Fragment fragment, final LoginListener listener) {
        // A later login call replaces the listener, so responses still pending from an earlier
        // call report to the new one.
        this.listener = listener;
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "user_friends"));
        // The callback is registered right after the login is started, in the same call, before
        // any result can come back through handleActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Without a listener, a successful login stores nothing, since the profile
                        // request is never sent.
                        if (FacebookLoginManager.this.listener != null) {
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        JSONObject profile = response.getJSONObject();
                                        if (profile == null) {
                                            // A response without JSON reports the server's message
                                            // when there is one, otherwise a null message.
                                            FacebookLoginManager.this.listener.onLoginError(LiveStream2.Platform.FACEBOOK_LIVE, response.getError() != null ? response.getError().getErrorMessage() : null);
                                            return;
                                        }
                                        // The token is saved before the name is read, so a profile
                                        // without "name" leaves the token stored, lands in the
                                        // catch and calls no listener.
                                        tokenStore.setAccessToken(loginResult.getAccessToken().getToken());
                                        // User Profile 정보
                                        tokenStore.setUserName(profile.getString("name"));
                                        FacebookLoginManager.this.listener.onLoginSuccess(LiveStream2.Platform.FACEBOOK_LIVE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            Bundle parameters = new Bundle();
                            // Only the name from these fields is kept.
                            parameters.putString("fields", "id,name,link");
                            request.setParameters(parameters);
                            request.executeAsync();

                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (FacebookLoginManager.this.listener != null) {
                            // A login under a different account is told apart only by this exact
                            // message text and goes to onLoginConflict.
                            if (error.getMessage().equals("User logged in as different Facebook user.")) {
                                FacebookLoginManager.this.listener.onLoginConflict(LiveStream2.Platform.FACEBOOK_LIVE, error.getMessage());
                            } else {
                                FacebookLoginManager.this.listener.onLoginError(LiveStream2.Platform.FACEBOOK_LIVE, error.getMessage());
                            }
                        }
                    }
                });
    }

    public void logout(LogoutListener statusListener) {
        this.statusListener = statusListener;
        // Logs out of the SDK and then notifies the listener at once, in the same call.
        LoginManager.getInstance().logOut();
        if (statusListener != null) {
            statusListener.onLogout(LiveStream2.Platform.FACEBOOK_LIVE);
        }
    }

    public Account getTokenStore() {
        return tokenStore;
    }

    /**
     * 사용자가 로그인 되어있는지 즉, 토큰과 프로필이 있는지 확인하는 메소드
     *
     * @return 로그인 여부
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token alone is not enough: the SDK must also hold a current Profile, and the poller in
        // FacebookLiveBroadcast waits on this check.
        return accessToken != null && Profile.getCurrentProfile() != null;
    }
}
