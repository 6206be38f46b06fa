/*
 * Drives one Facebook Live video through the Graph API: creating it after a publish-permission
 * re-login, reading its details, editing it, ending it and polling its status in the background.
 * Every request is sent asynchronously with the token from the shared FacebookLoginManager, and
 * each response is sorted the same way: no error is success, error code -1 maps to a StreamErrors
 * message, code 100 moves the state to DELETED, and any other code passes the server's own message
 * on. The state and BroadcastInfo kept here are shared by all these paths, and the listener from
 * setStatusListener hears only real state changes. Creation needs the host to forward activity
 * results to onActivityResult, and polling started by setStreamEnabled or setPublic keeps running
 * until release is called.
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
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.live.StreamErrors;
import com.zenlavik.fnmulticam.live.model.BroadcastInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Live 실시간 스트림 생성, 수정, 종료를 처리하는 Class
 */
public class FacebookLiveBroadcast extends LiveStream2 {
    private Context context;
    private FacebookLoginManager facebookLogin;
    /**
     * Receives the publish-login result started in createLiveBroadcast; it only gets that result
     * when the host passes activity results through onActivityResult.
     */
    private CallbackManager callbackManager;

    /**
     * Set to true by release and set back to false by a poller thread once its loop has ended.
     */
    private boolean stopped = false;
    /**
     * Each poller thread copies this value when it starts and stops once the value differs;
     * volatile so that the increment done by release is seen by the poller threads.
     */
    private volatile int pollGeneration = 0;

    /**
     * broadcastId and rtmpLink are the broadcast id and stream URL. The state starts as CREATED only when
     * both are non-null, and as IDLE otherwise.
     */
    public FacebookLiveBroadcast(Context context, String broadcastId, String rtmpLink, String streamId) {
        this.context = context;
        this.streamId = streamId;
        // For example, a stored broadcast restored with id "123" and a stream URL starts as
        // CREATED, while a new object with a null id starts as IDLE until createLiveBroadcast
        // succeeds.
        this.state = (broadcastId != null && rtmpLink != null) ? LiveStream2.State.CREATED : LiveStream2.State.IDLE;

        this.liveInfo = new BroadcastInfo();
        this.liveInfo.setBroadcastId(broadcastId);
        this.liveInfo.setRtmpLink(rtmpLink);

        // The same login singleton is shared by every broadcast object, and every request here
        // takes its access token from it.
        this.facebookLogin = FacebookLoginManager.getInstance(this.context);
        this.callbackManager = CallbackManager.Factory.create();

        // These fill the inherited tag and category lists that getTags and getCategories return.
        initCreateParams();
        initUpdateParams();
    }

    @Override
    protected void release() {
        // Moving to a new generation ends every polling loop started by setStreamEnabled so far.
        stopped = true;
        pollGeneration++;
    }

    /**
     * Keys that createLiveBroadcast reads from its map; the types noted beside them are the casts
     * applied there, so a value of another type throws ClassCastException.
     */
    private void initCreateParams() {
        tagList = new ArrayList<>();
        tagList.add("broadcast_title");        // String
        tagList.add("broadcast_description");  // String
        tagList.add("broadcast_degrees");      // Boolean
    }

    /**
     * Keys listed for updates; updateBroadcast still reads broadcast_degrees as well when it is
     * present in the map.
     */
    private void initUpdateParams() {
        categoryList = new ArrayList<>();
        categoryList.add("broadcast_title");        // String
        categoryList.add("broadcast_description");  // String
    }

    /**
     * Sends one GET for the broadcast's id and seconds_left and turns the answer into a state; it
     * is called only by the poller loop in setStreamEnabled.
     */
    private void pollStatus() {
        Bundle params = new Bundle();
        params.putString("fields", "id,seconds_left");
        GraphRequest request = new GraphRequest();
        request.setAccessToken(facebookLogin.getAccessToken());
        // The broadcast id is used directly as the Graph path, so the poller only calls this once
        // an id is set.
        request.setGraphPath(liveInfo.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.GET);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    if (response.getJSONObject() != null) {
                        LiveStream2.State newState;
                        // A missing seconds_left also reads as 0 through optInt, so it counts as
                        // COMPLETED; exactly 14400 counts as CREATED, and any other value, such as
                        // 13000, counts as STREAMING.
                        if (response.getJSONObject().optInt("seconds_left", 0) == 0) {
                            newState = LiveStream2.State.COMPLETED;
                        } else if (response.getJSONObject().optInt("seconds_left", 0) == 14400) {
                            newState = LiveStream2.State.CREATED;
                        } else {
                            newState = LiveStream2.State.STREAMING;
                        }
                        // The listener is told only on a change, so a broadcast that stays
                        // STREAMING across many polls produces a single onStateChanged.
                        if (state != newState) {
                            state = newState;
                            if (listener != null) {
                                listener.onStateChanged(FacebookLiveBroadcast.this);
                            }
                        }
                    }
                } else if (error.getErrorCode() == -1) {
                    // Network-level failures get the shared message from StreamErrors instead of
                    // the server text.
                    if (listener != null) {
                        listener.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                    }
                } else if (error.getErrorCode() == 100) {
                    // Code 100 marks the broadcast DELETED once; further polls returning 100
                    // notify nothing.
                    if (state != LiveStream2.State.DELETED) {
                        state = LiveStream2.State.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                } else {
                    // 에러 메시지를 포함하여 콜백
                    if (listener != null) {
                        listener.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {

            }
        });
        // The answer arrives later in onCompleted; with the poller calling this every 3 seconds,
        // several requests can be in flight if the network is slow.
        request.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the login callback registered in createLiveBroadcast never runs
        // and creation stops after the re-login.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void createLiveBroadcast(final Fragment fragment, final HashMap<String, Object> map, LiveStream2.CreateCallback callback) {
        // Kept in a field, so a second createLiveBroadcast call replaces the callback that every
        // pending response of the first call reports to.
        createCallback = callback;
        GraphRequest request = new GraphRequest();
        request.setAccessToken(facebookLogin.getAccessToken());
        // The first step removes the publish_video permission; only when that succeeds does the
        // user get asked to grant it again.
        request.setGraphPath("/me/permissions/publish_video");
        request.setHttpMethod(HttpMethod.DELETE);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    // 권한을 제거한 뒤 게시 권한으로 다시 로그인
                    List<String> permissions = Arrays.asList("publish_video");
                    // The login result comes back through onActivityResult to the callback
                    // registered further down in this method.
                    LoginManager.getInstance().logInWithPublishPermissions(fragment, permissions);
                } else if (error.getErrorCode() == -1) {
                    if (createCallback != null) {
                        createCallback.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                    }
                } else if (error.getErrorCode() == 100) {
                    if (state != LiveStream2.State.DELETED) {
                        state = LiveStream2.State.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (createCallback != null) {
                        createCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (createCallback != null) {
                        createCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                // onStart is reported from the request's progress updates rather than once before
                // sending.
                if (createCallback != null) {
                    createCallback.onStart(FacebookLiveBroadcast.this);
                }
            }
        });
        request.executeAsync();


        // The login callback is registered on this object's own callbackManager in the same call
        // that starts the permission request, each time createLiveBroadcast runs.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                try {
                    JSONObject privacyJSON = new JSONObject();
                    // The new video is always created as visible to everyone; the map has no key
                    // that changes this.
                    privacyJSON.put("value", "EVERYONE");
                    Bundle params = new Bundle();
                    params.putString("privacy", privacyJSON.toString());
                    // Each optional field is sent only when its map value is non-null, so a map
                    // with just a title creates a video without description or is_spherical.
                    if (map.get("broadcast_title") != null) {
                        params.putString("title", ((String) map.get("broadcast_title")));
                    }
                    if (map.get("broadcast_description") != null) {
                        params.putString("description", (String) map.get("broadcast_description"));
                    }
                    if (map.get("broadcast_degrees") != null) {
                        params.putBoolean("is_spherical", ((Boolean) map.get("broadcast_degrees")).booleanValue());
                    }
                    GraphRequest request = new GraphRequest();
                    request.setAccessToken(AccessToken.getCurrentAccessToken());
                    // The video is created under the current user's id, using the current SDK
                    // token, which is the same token that facebookLogin.getAccessToken returns
                    // after the publish login.
                    request.setGraphPath(AccessToken.getCurrentAccessToken().getUserId() + "/live_videos");
                    request.setParameters(params);
                    request.setHttpMethod(HttpMethod.POST);
                    request.setCallback(new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                // Missing fields become empty strings, so after success the
                                // broadcast id is never null and a running poller starts polling
                                // it.
                                String broadcastId = response.getJSONObject().optString("id", "");
                                String rtmpLink = response.getJSONObject().optString("stream_url", "");
                                liveInfo.setBroadcastId(broadcastId);
                                liveInfo.setRtmpLink(rtmpLink);
                                // The local BroadcastInfo takes the map values only after the
                                // server has accepted them.
                                if (map.get("broadcast_title") != null) {
                                    liveInfo.setTitle((String) map.get("broadcast_title"));
                                }
                                if (map.get("broadcast_description") != null) {
                                    liveInfo.setDescription((String) map.get("broadcast_description"));
                                }
                                if (map.get("broadcast_degrees") != null) {
                                    liveInfo.setDegrees(((Boolean) map.get("broadcast_degrees")).booleanValue());
                                }
                                // A successful creation always ends in CREATED, whatever the state
                                // was before, and the listener hears it only if that is a change.
                                if (state != LiveStream2.State.CREATED) {
                                    state = LiveStream2.State.CREATED;
                                    if (listener != null) {
                                        listener.onStateChanged(FacebookLiveBroadcast.this);
                                    }
                                }
                                if (createCallback != null) {
                                    createCallback.onSuccess(FacebookLiveBroadcast.this);
                                }
                            } else if (error.getErrorCode() == -1) {
                                if (createCallback != null) {
                                    createCallback.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                                }
                            } else if (error.getErrorCode() == 100) {
                                if (state != LiveStream2.State.DELETED) {
                                    state = LiveStream2.State.DELETED;
                                    if (listener != null) {
                                        listener.onStateChanged(FacebookLiveBroadcast.this);
                                    }
                                }
                                if (createCallback != null) {
                                    createCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                                }
                            } else {
                                if (createCallback != null) {
                                    createCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                                }
                            }
                        }
                    });
                    request.executeAsync();
                } catch (JSONException e) {
                    // A JSONException here is only printed: no request is sent and createCallback
                    // is not called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the login dialog reports onCancelled; no Graph request follows.
                if (createCallback != null) {
                    createCallback.onCancelled(FacebookLiveBroadcast.this);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (createCallback != null) {
                    // The different-user case is recognised only by this exact message text; any
                    // other login failure goes to onError.
                    if (error.getMessage().equals("User logged in as different Facebook user.")) {
                        createCallback.onDifferentUser(FacebookLiveBroadcast.this, error.getMessage());
                    } else {
                        createCallback.onError(FacebookLiveBroadcast.this, error.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void fetchDetails(final LiveStream2.StatusCallback callback) {
        // Replaces any earlier status callback, as with the other callback fields.
        eventListener = callback;
        // Without a broadcast id there is nothing to fetch, so success is reported at once and
        // liveInfo stays as it is.
        if (liveInfo.getBroadcastId() != null) {
            Bundle params = new Bundle();
            // Only these fields are requested; state is not read or changed by a successful fetch.
            params.putString("fields", "id,title,description,permalink_url");
            GraphRequest request = new GraphRequest();
            request.setAccessToken(facebookLogin.getAccessToken());
            request.setGraphPath(liveInfo.getBroadcastId());
            request.setParameters(params);
            request.setHttpMethod(HttpMethod.GET);
            request.setCallback(new GraphRequest.OnProgressCallback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        if (response.getJSONObject() != null) {
                            liveInfo.setTitle(response.getJSONObject().optString("title", ""));
                            liveInfo.setDescription(response.getJSONObject().optString("description", ""));
                            liveInfo.setPlayUrl("https://www.facebook.com" + response.getJSONObject().optString("permalink_url", ""));
                        }
                        // Success is reported even when the response had no JSON body, in which
                        // case liveInfo keeps its old values.
                        if (eventListener != null) {
                            eventListener.onSuccess(FacebookLiveBroadcast.this);
                        }
                    } else if (error.getErrorCode() == -1) {
                        if (eventListener != null) {
                            eventListener.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                        }
                    } else if (error.getErrorCode() == 100) {
                        if (state != LiveStream2.State.DELETED) {
                            state = LiveStream2.State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(FacebookLiveBroadcast.this);
                            }
                        }
                        if (eventListener != null) {
                            eventListener.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                        }
                    } else {
                        if (eventListener != null) {
                            eventListener.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                        }
                    }
                }

                @Override
                public void onProgress(long current, long max) {
                    if (eventListener != null) {
                        eventListener.onStart(FacebookLiveBroadcast.this);
                    }
                }
            });
            request.executeAsync();
        } else {
            if (eventListener != null) {
                eventListener.onSuccess(FacebookLiveBroadcast.this);
            }
        }
    }

    @Override
    public void endLiveBroadcast(LiveStream2.CreateCallback callback) {
        // Uses its own callback field, so an end and a stop or update in flight at the same time
        // report to different callbacks.
        endCallback = callback;
        Bundle params = new Bundle();
        // Ending is a POST to the broadcast id with end_live_video set; the same request is sent
        // by stopLiveBroadcast.
        params.putBoolean("end_live_video", true);
        GraphRequest request = new GraphRequest();
        request.setAccessToken(facebookLogin.getAccessToken());
        request.setGraphPath(liveInfo.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    // A successful end always sets COMPLETED, without waiting for the poller to
                    // see seconds_left reach 0.
                    if (state != LiveStream2.State.COMPLETED) {
                        state = LiveStream2.State.COMPLETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (endCallback != null) {
                        endCallback.onSuccess(FacebookLiveBroadcast.this);
                    }
                } else if (error.getErrorCode() == -1) {
                    if (endCallback != null) {
                        endCallback.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                    }
                } else if (error.getErrorCode() == 100) {
                    if (state != LiveStream2.State.DELETED) {
                        state = LiveStream2.State.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (endCallback != null) {
                        endCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (endCallback != null) {
                        endCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                if (endCallback != null) {
                    endCallback.onStart(FacebookLiveBroadcast.this);
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void setStatusListener(LiveStream2.EventCallback listener) {
        // Every state change from any request or poll goes to this one listener; a later call
        // replaces it.
        this.listener = listener;
    }

    @Override
    public void updateBroadcast(final HashMap<String, Object> params, LiveStream2.CreateCallback callback) {
        // The update flow sends only the values present, keeps the callback in its own field and
        // writes to liveInfo after the server accepts.
        updateCallback = callback;
        Bundle paramsPart = new Bundle();
        // Each key is sent only when non-null, so an empty map posts a request with no fields to
        // change.
        if (params.get("broadcast_title") != null) {
            paramsPart.putString("title", ((String) params.get("broadcast_title")));
        }
        if (params.get("broadcast_description") != null) {
            paramsPart.putString("description", (String) params.get("broadcast_description"));
        }
        if (params.get("broadcast_degrees") != null) {
            paramsPart.putBoolean("is_spherical", ((Boolean) params.get("broadcast_degrees")).booleanValue());
        }
        GraphRequest request = new GraphRequest();
        request.setAccessToken(facebookLogin.getAccessToken());
        request.setGraphPath(liveInfo.getBroadcastId());
        request.setParameters(paramsPart);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    // liveInfo is changed only after success, and only for the keys that were
                    // sent, so a failed update leaves the local copy matching the server.
                    if (params.get("broadcast_title") != null) {
                        liveInfo.setTitle((String) params.get("broadcast_title"));
                    }
                    if (params.get("broadcast_description") != null) {
                        liveInfo.setDescription((String) params.get("broadcast_description"));
                    }
                    if (params.get("broadcast_degrees") != null) {
                        liveInfo.setDegrees(((Boolean) params.get("broadcast_degrees")).booleanValue());
                    }
                    if (updateCallback != null) {
                        updateCallback.onSuccess(FacebookLiveBroadcast.this);
                    }
                } else if (error.getErrorCode() == -1) {
                    if (updateCallback != null) {
                        updateCallback.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                    }
                } else if (error.getErrorCode() == 100) {
                    if (state != LiveStream2.State.DELETED) {
                        state = LiveStream2.State.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (updateCallback != null) {
                        updateCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    // Error Message 를 포함하여 콜백
                    if (updateCallback != null) {
                        updateCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                if (updateCallback != null) {
                    updateCallback.onStart(FacebookLiveBroadcast.this);
                }
            }
        });
        request.executeAsync();
    }

    @Override
    protected void setStreamEnabled(boolean isEnabled) {
        // The generation is read here, on the caller's thread, so a poller started after a release
        // uses the new value and keeps running.
        final int generation = pollGeneration;
        // Each call starts its own thread; two calls without a release in between give two pollers
        // that both run until the next release.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The check runs before each poll, so after release a poller stops at its
                        // next pass, at most about one 3-second sleep later.
                        if (generation != pollGeneration) {
                            break;
                        }
                        // Polling waits until the user is signed in with a profile and a broadcast
                        // id exists, so a poller started before creation begins polling only after
                        // creation succeeds.
                        if (facebookLogin.isLoggedIn() &&
                                facebookLogin.getAccessToken() != null && liveInfo.getBroadcastId() != null) {
                            pollStatus();
                        }
                        // One status request every 3 seconds while the conditions above hold.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; only release() does.
                        e.printStackTrace();
                    }
                }
                // The flag is cleared once a poller has stopped.
                if (stopped) {
                    stopped = false;
                }
            }
        }).start();
    }

    @Override
    public String getStreamId() {
        return this.streamId;
    }

    @Override
    public void stopLiveBroadcast(final LiveStream2.CreateCallback callback) {
        // Sends the same end_live_video request as endLiveBroadcast but reports through
        // stopCallback, and also sets COMPLETED on success.
        stopCallback = callback;
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        GraphRequest request = new GraphRequest();
        request.setAccessToken(facebookLogin.getAccessToken());
        request.setGraphPath(liveInfo.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    if (state != LiveStream2.State.COMPLETED) {
                        state = LiveStream2.State.COMPLETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (stopCallback != null) {
                        stopCallback.onSuccess(FacebookLiveBroadcast.this);
                    }
                } else if (error.getErrorCode() == -1) {
                    if (stopCallback != null) {
                        stopCallback.onError(FacebookLiveBroadcast.this, StreamErrors.getErrorMessage(-1));
                    }
                } else if (error.getErrorCode() == 100) {
                    if (state != LiveStream2.State.DELETED) {
                        state = LiveStream2.State.DELETED;
                        if (listener != null) {
                            listener.onStateChanged(FacebookLiveBroadcast.this);
                        }
                    }
                    if (stopCallback != null) {
                        stopCallback.onDeleted(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                } else {
                    if (stopCallback != null) {
                        stopCallback.onError(FacebookLiveBroadcast.this, response.getError().getErrorMessage());
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                if (stopCallback != null) {
                    stopCallback.onStart(FacebookLiveBroadcast.this);
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void setPublic(boolean isPublic) {
        // Starts a new status-polling thread through setStreamEnabled; the poller ends only when
        // release is called.
        setStreamEnabled(isPublic);
    }

    @Override
    public LiveStream2.State getState() {
        return state;
    }

    @Override
    public BroadcastInfo getLiveInfo() {
        return liveInfo;
    }

    @Override
    public LiveStream2.Platform getPlatform() {
        return LiveStream2.Platform.FACEBOOK_LIVE;
    }

    @Override
    public ArrayList<String> getTags() {
        // The field itself is returned, so changes a caller makes to the list are seen by this
        // object.
        return tagList;
    }

    @Override
    public ArrayList<String> getCategories() {
        return categoryList;
    }
}
