/*
 * Keeps one process-wide registry of live broadcasts and routes account sign-in and sign-out
 * between callers and the two platform sign-in managers. Callers get the single instance and
 * register streams through addStream. They pass Activity results into onActivityResult, which fans
 * them out to every stream and then to both managers. login and signOut store the caller's
 * listener in a single slot, currentStream or statusCallback, and give the managers fixed adapter
 * listeners that forward to whatever is in that slot when an event arrives. A newer login or
 * signOut therefore replaces the earlier listener, and events arriving while the slot is null are
 * dropped.
 */
package com.zenlavik.fnmulticam.live;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenlavik.fnmulticam.live.LiveStream2.Platform;
import com.zenlavik.fnmulticam.live.facebook.FacebookLoginManager;
import com.zenlavik.fnmulticam.live.model.Account;
import com.zenlavik.fnmulticam.live.youtube.YouTubeSignInManager;

import java.util.ArrayList;

public class LiveManager {
    private static LiveManager instance = null;
    private Context appContext;
    /**
     * Single slot set by login; the adapters read it when an event arrives, not when login was
     * called.
     */
    private StreamEventListener currentStream;
    private StreamStatusListener statusCallback;
    private ArrayList<LiveStream2> streams;
    private FacebookLoginManager facebookLive;
    private YouTubeSignInManager youtubeLive;

    /**
     * Forwards each sign-in event from youtubeLive to the current StreamEventListener with the
     * same arguments; the null checks keep an event that arrives before any login from throwing.
     */
    private YouTubeSignInManager.SignInIntentListener youtubeCallback = new YouTubeSignInManager.SignInIntentListener() {
        @Override
        public void onSignInFailed(Platform platform, String error) {
            if (currentStream != null) {
                currentStream.onSignInFailed(platform, error);
            }
        }

        @Override
        public void onSignedIn(Platform platform) {
            if (currentStream != null) {
                currentStream.onSignedIn(platform);
            }
        }

        @Override
        public void onSignInIntent(Platform platform, int requestCode, Intent intent) {
            if(currentStream != null){
                currentStream.onSignInIntent(platform, requestCode, intent);
            }
        }
    };

    private YouTubeSignInManager.SignInStatusListener youtubeStatusCallback = new YouTubeSignInManager.SignInStatusListener() {
        @Override
        public void onSignOutFailed(Platform platform, String error) {
            if (statusCallback != null)
                statusCallback.onSignOutFailed(platform, error);
        }

        @Override
        public void onSignedOut(Platform platform) {
            if (statusCallback != null)
                statusCallback.onSignedOut(platform);
        }
    };

    /**
     * Maps the login manager's three outcomes onto StreamEventListener: a conflict is reported
     * through onSignInFailed like an ordinary failure, while errors go to onLoginError.
     */
    private FacebookLoginManager.LoginListener facebookCallback = new FacebookLoginManager.LoginListener() {
        @Override
        public void onLoginConflict(Platform platform, String error) {
            if (currentStream != null) {
                currentStream.onSignInFailed(platform, error);
            }
        }

        @Override
        public void onLoginSuccess(Platform platform) {
            if (currentStream != null) {
                currentStream.onSignedIn(platform);
            }
        }

        @Override
        public void onLoginError(Platform platform, String error) {
            if (currentStream != null) {
                currentStream.onLoginError(platform, error);
            }
        }
    };

    /**
     * The logout listener has no failure callback, so for FACEBOOK_LIVE statusCallback only ever
     * receives onSignedOut.
     */
    private FacebookLoginManager.LogoutListener facebookStatusCallback = new FacebookLoginManager.LogoutListener() {
        @Override
        public void onLogout(Platform platform) {
            if (statusCallback != null)
                statusCallback.onSignedOut(platform);
        }
    };

    /**
     * onLoginError is reached only from the FACEBOOK_LIVE adapter and onSignInIntent only from the
     * YOUTUBE_LIVE adapter.
     */
    public interface StreamEventListener {
        void onSignedIn(Platform platform);

        void onSignInIntent(Platform platform, int requestCode, Intent intent);

        void onSignInFailed(Platform platform, String error);

        void onLoginError(Platform platform, String error);
    }

    public interface StreamStatusListener {
        void onSignedOut(Platform platform);

        void onSignOutFailed(Platform platform, String error);
    }

    /**
     * Both managers are obtained once here and shared by every later login, signOut and
     * onActivityResult call.
     */
    private LiveManager(Context context) {
        appContext = context;
        streams = new ArrayList<>();
        youtubeLive = YouTubeSignInManager.getInstance(appContext);
        facebookLive = FacebookLoginManager.getInstance(appContext);
    }

    /**
     * The first Context passed in is kept for the life of the process, and later calls ignore
     * their argument; the lock makes concurrent first calls create only one instance.
     */
    public static LiveManager getInstance(Context context) {
        synchronized (LiveManager.class) {
            if (instance == null) {
                instance = new LiveManager(context);
            }
        }
        return instance;
    }

    /**
     * Linear search in insertion order that returns the first stream whose id equals the given
     * one, or null when none matches.
     */
    public LiveStream2 findStream(String id) {
        for (LiveStream2 stream : streams) {
            if (stream.getStreamId().equals(id)) {
                return stream;
            }
        }
        return null;
    }

    /**
     * The new stream is appended without checking for an existing id, so with duplicates
     * findStream returns the earliest one.
     */
    public LiveStream2 addStream(String broadcastId, String rtmpLink, Platform platform, String streamId) {
        LiveStream2 stream = LiveStream2.createStream(appContext, broadcastId, rtmpLink, platform, streamId);
        streams.add(stream);
        return stream;
    }

    /**
     * Returns null for any platform the switch does not handle; a null platform makes the enum
     * switch throw NullPointerException.
     */
    public Account getAccount(Platform platform) {
        Account account = null;
        switch (platform) {
            case YOUTUBE_LIVE:
                account = youtubeLive.getAccount();
                break;
            case FACEBOOK_LIVE:
                account = facebookLive.getTokenStore();
                break;
        }
        return account;
    }

    /**
     * Every result goes to all streams in the order they were added, then to youtubeLive and
     * facebookLive, with no filtering by request code here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < streams.size(); i++) {
            streams.get(i).onActivityResult(requestCode, resultCode, data);
        }

        youtubeLive.onActivityResult(requestCode, resultCode, data);
        facebookLive.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The fragment is used only for FACEBOOK_LIVE; for YOUTUBE_LIVE only the intent listener is
     * registered. Any other platform still replaces currentStream but starts nothing.
     */
    public void login(Fragment fragment, Platform platform, StreamEventListener callback) {
        currentStream = callback;
        if(platform == Platform.YOUTUBE_LIVE){
            youtubeLive.setIntentListener(youtubeCallback);
        }else if(platform == Platform.FACEBOOK_LIVE){
            facebookLive.login(fragment, facebookCallback);
        }
    }

    /**
     * Like login, this overwrites statusCallback even when the platform matches neither branch.
     */
    public void signOut(Platform platform, StreamStatusListener callback) {
        this.statusCallback = callback;
        if(platform == Platform.YOUTUBE_LIVE){
            youtubeLive.signOut(youtubeStatusCallback);
        }else if(platform == Platform.FACEBOOK_LIVE){
            facebookLive.logout(facebookStatusCallback);
        }
    }

    /**
     * The stream is released before it leaves the list, and a null argument is ignored.
     */
    public void removeStream(LiveStream2 stream) {
        if(stream != null){
            stream.release();
            streams.remove(stream);
        }
    }

    /**
     * Any platform other than the two handled, including null, reports false.
     */
    public boolean isLoggedIn(Platform platform) {
        if(platform == Platform.YOUTUBE_LIVE){
            return youtubeLive.isSignedIn();
        }else if(platform == Platform.FACEBOOK_LIVE){
            return facebookLive.isLoggedIn();
        }
        return false;
    }
}
