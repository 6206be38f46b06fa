/*
 * Signs a user in with Google for YouTube as one shared instance and builds an authorised YouTube
 * Data API client from the signed-in account. The constructor reads an API key from the app's
 * manifest metadata and, only when it is present, sets up sign-in options and a Google API client
 * and starts connecting; otherwise client stays null and the methods that check it do nothing.
 * After connecting, silent sign-ins refresh the youtube field. Interactive sign-in means calling
 * setIntentListener, starting the intent it hands back and passing the activity result to
 * onActivityResult; listeners hear outcomes tagged with the YouTube Live platform.
 */
package com.zenlavik.fnmulticam.live.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.live.model.Account;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;

import java.util.Arrays;

public class YouTubeSignInManager {
    private static YouTubeSignInManager instance;

    private Context context;
    private GoogleSignInOptions signInOptions;
    private GoogleApiClient client;
    /**
     * Read from the manifest metadata entry com.youtube.data.API_KEY; null when the entry is
     * missing or the lookup throws.
     */
    private static String apiKey;
    // The YouTube Data API's address, a setting (Google's by default): tests point it at a local replacement server
    public static String rootUrl = YouTube.DEFAULT_ROOT_URL;
    /**
     * Scopes given to the OAuth2 credential in createYouTube: basic profile plus the YouTube
     * scope.
     */
    private String[] scopes = new String[]{"profile", YouTubeScopes.YOUTUBE};
    /**
     * Transport and JSON factory are shared by every YouTube client this instance builds.
     */
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory jsonFactory = new GsonFactory();
    /**
     * Replaced each time a sign-in result arrives, and set back to null when a result carries no
     * account, since createYouTube returns null then.
     */
    private YouTube youtube;
    /**
     * One Account object for the life of the instance; only onActivityResult fills it, so a silent
     * sign-in alone leaves it empty.
     */
    private Account account;
    private SignInIntentListener intentListener;
    private SignInStatusListener statusListener;

    private YouTubeSignInManager(Context context) {
        this.context = context;
        try {
            // A missing package entry or absent metadata bundle throws here, and either case ends
            // in the catch below with a null key.
            apiKey = context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.youtube.data.API_KEY");
        } catch (Exception e) {
            apiKey = null;
        }
        account = new Account();
        // Without a non-empty key nothing below is built, so client stays null and getYouTube,
        // isSignedIn, signOut and setIntentListener skip their work.
        if (this.context != null && apiKey != null && !apiKey.isEmpty()) {
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(YouTubeScopes.YOUTUBE))
                    .requestIdToken(apiKey)
                    .build();
            client = new GoogleApiClient.Builder(this.context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // Each successful connection tries a silent sign-in so an earlier
                            // sign-in yields a client without user interaction.
                            if (client != null) {
                                OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(client);
                                // A cached result is used at once; otherwise the callback below
                                // sets youtube later, so readers may still see the old value just
                                // after connecting.
                                if (pendingResult.isDone()) {
                                    GoogleSignInResult result = pendingResult.get();
                                    if (result != null) {
                                        GoogleSignInAccount accounts = result.getSignInAccount();
                                        youtube = createYouTube(accounts);
                                    }
                                } else {
                                    pendingResult.setResultCallback(new ResultCallback() {
                                        @Override
                                        public void onResult(Result result) {
                                            GoogleSignInAccount accounts = ((GoogleSignInResult) result).getSignInAccount();
                                            youtube = createYouTube(accounts);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();
            // connect() returns before connecting; onConnected above runs once it succeeds, while
            // failure and suspension callbacks take no action.
            if (!client.isConnected()) {
                client.connect();
            }
        }
    }

    /**
     * Builds the instance on the first call only, locking on the LiveManager class object; a
     * context passed on later calls is ignored, so the first caller's context is kept from then
     * on.
     */
    public static YouTubeSignInManager getInstance(Context context) {
        synchronized (LiveManager.class) {
            if (instance == null) {
                instance = new YouTubeSignInManager(context);
            }
        }
        return instance;
    }

    /**
     * Builds a client authorised as the account's email with the scopes array, exponential
     * back-off for token requests, the app name and rootUrl as read at build time; a null account
     * gives null, which callers store straight into youtube.
     */
    private YouTube createYouTube(GoogleSignInAccount account) {
        YouTube youTube = null;
        if (account != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(scopes));
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(account.getEmail());
            youTube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .setRootUrl(rootUrl)
                    .build();
        }
        return youTube;
    }

    /**
     * Starts a new silent sign-in on each call and returns youtube as it stands: with a cached
     * result it is rebuilt first, otherwise the return may be the previous client or null and is
     * replaced when the callback runs.
     */
    public YouTube getYouTube() {
        if (client != null) {
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(client);
            if (pendingResult.isDone()) {
                GoogleSignInResult result = pendingResult.get();
                if (result != null) {
                    youtube = createYouTube(result.getSignInAccount());
                }
            } else {
                pendingResult.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        GoogleSignInAccount accounts = ((GoogleSignInResult) result).getSignInAccount();
                        youtube = createYouTube(accounts);
                    }
                });
            }
        }
        return youtube;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9000 is the request code handed out with the sign-in intent
        if (requestCode == 9000) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // On failure the listener gets the status code turned into its text name rather than
            // the number.
            if (result.isSuccess()) {
                GoogleSignInAccount accounts = result.getSignInAccount();
                if (accounts != null) {
                    // signOut disconnects this client, and the silent sign-ins in getYouTube and
                    // isSignedIn use the same client, so it is reconnected here.
                    if (!client.isConnected()) {
                        client.connect();
                    }
                    youtube = createYouTube(accounts);
                    // The account's ID token is kept as the access token, next to the display
                    // name, which can be null.
                    account.setAccessToken(accounts.getIdToken());
                    account.setUserName(accounts.getDisplayName());
                    if (intentListener != null) {
                        intentListener.onSignedIn(LiveStream2.Platform.YOUTUBE_LIVE);
                    }
                }
            } else {
                if (intentListener != null) {
                    intentListener.onSignInFailed(LiveStream2.Platform.YOUTUBE_LIVE, GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
                }
            }
        }
    }

    /**
     * Setting a listener also starts sign-in: the intent goes straight to the new listener with
     * request code 9000, and the caller must start it and pass the result to onActivityResult. A
     * null listener is only stored, and nothing is sent when client is null.
     */
    public void setIntentListener(SignInIntentListener intentListener) {
        this.intentListener = intentListener;
        if (client != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
            if (this.intentListener != null) {
                this.intentListener.onSignInIntent(LiveStream2.Platform.YOUTUBE_LIVE, 9000, signInIntent);
            }
        }
    }

    /**
     * Nothing happens, and the listener is never called, unless client exists and is connected; a
     * successful sign-out also disconnects the client.
     */
    public void signOut(SignInStatusListener statusListener) {
        this.statusListener = statusListener;
        if (client != null && client.isConnected()) {
            Auth.GoogleSignInApi.signOut(client).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    if (((Status) result).isSuccess()) {
                        if (client.isConnected()) {
                            client.disconnect();
                        }
                        if (YouTubeSignInManager.this.statusListener != null) {
                            YouTubeSignInManager.this.statusListener.onSignedOut(LiveStream2.Platform.YOUTUBE_LIVE);
                        }
                    } else {
                        if (YouTubeSignInManager.this.statusListener != null) {
                            YouTubeSignInManager.this.statusListener.onSignOutFailed(LiveStream2.Platform.YOUTUBE_LIVE, GoogleSignInStatusCodes.getStatusCodeString(((Status) result).getStatusCode()));
                        }
                    }
                }
            });
        }
    }

    public Account getAccount() {
        return account;
    }

    /**
     * True only when a silent sign-in finishes at once with an account; a result that would arrive
     * later counts as not signed in, since this call does not wait for it.
     */
    public boolean isSignedIn() {
        OptionalPendingResult<GoogleSignInResult> pendingResult = null;
        if (client != null) {
            pendingResult = Auth.GoogleSignInApi.silentSignIn(client);
        }
        return pendingResult != null && pendingResult.isDone() && pendingResult.get().getSignInAccount() != null;
    }

    /**
     * Called only from the sign-out callback, so it hears nothing when signOut found no connected
     * client.
     */
    public interface SignInStatusListener {
        void onSignedOut(LiveStream2.Platform platform);

        void onSignOutFailed(LiveStream2.Platform platform, String msg);

    }

    /**
     * onSignInIntent comes from setIntentListener, while onSignedIn and onSignInFailed come from
     * onActivityResult.
     */
    public interface SignInIntentListener {
        void onSignedIn(LiveStream2.Platform platform);

        void onSignInFailed(LiveStream2.Platform platform, String msg);

        void onSignInIntent(LiveStream2.Platform platform, int requestCode, Intent signInIntent);

    }
}
