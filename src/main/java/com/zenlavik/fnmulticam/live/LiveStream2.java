/*
 * Abstract base for one live broadcast on a given platform, with the factory createStream choosing
 * the concrete subclass. Subclasses implement the broadcast lifecycle (create, update, fetch,
 * stop, end) and report back through the callback interfaces. The protected fields hold the data
 * and listeners they share. LiveManager builds streams through createStream, forwards Activity
 * results to onActivityResult and calls release when it removes a stream.
 */
package com.zenlavik.fnmulticam.live;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenlavik.fnmulticam.live.facebook.FacebookLiveBroadcast;
import com.zenlavik.fnmulticam.live.model.BroadcastInfo;
import com.zenlavik.fnmulticam.live.youtube.YouTubeLiveStream;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class LiveStream2 {
    protected ArrayList<String> categoryList;
    protected ArrayList<String> tagList;
    protected BroadcastInfo liveInfo;
    protected EventCallback listener;
    protected State state;
    protected String streamId;
    protected StatusCallback eventListener;

    /**
     * Separate CreateCallback fields, so storing the listener for one kind of operation does not
     * overwrite the one kept for another.
     */
    protected CreateCallback createCallback;
    protected CreateCallback updateCallback;
    protected CreateCallback endCallback;
    protected CreateCallback stopCallback;
    protected CreateCallback startCallback;

    public enum State {
        IDLE,
        CREATED,
        WAIT_START,
        STREAMING,
        COMPLETED,
        DELETED
    }

    public enum Platform {
        YOUTUBE_LIVE,
        FACEBOOK_LIVE
    }

    /**
     * Result listener passed per call to create, update, stop and end; besides success and error
     * it separates deletion, cancellation, service outage and a different signed-in user.
     */
    public interface CreateCallback {
        void onStart(LiveStream2 stream);

        void onError(LiveStream2 stream, String error);

        void onSuccess(LiveStream2 stream);

        void onDeleted(LiveStream2 stream, String error);

        void onCancelled(LiveStream2 stream);

        void onServiceUnavailable(LiveStream2 stream, String error);

        void onDifferentUser(LiveStream2 stream, String error);
    }

    /**
     * Long-lived listener installed with setStatusListener, unlike CreateCallback and
     * StatusCallback, which are passed with each call.
     */
    public interface EventCallback {
        void onStateChanged(LiveStream2 stream);

        void onServiceUnavailable(LiveStream2 stream, String error);

        void onDeleted(LiveStream2 stream, String warning);

        void onError(LiveStream2 stream, String error);
    }

    public interface StatusCallback {
        void onStart(LiveStream2 stream);

        void onError(LiveStream2 stream, String error);

        void onSuccess(LiveStream2 stream);

        void onDeleted(LiveStream2 stream, String error);

        void onServiceUnavailable(LiveStream2 stream, String error);
    }

    /**
     * Picks the subclass from platform; a null platform matches neither branch and yields null.
     */
    public static LiveStream2 createStream(Context appContext, String broadcastId, String rtmpLink, Platform platform, String streamId) {
        if (platform == Platform.YOUTUBE_LIVE) {
            return new YouTubeLiveStream(appContext, broadcastId, rtmpLink, streamId);
        } else if (platform == Platform.FACEBOOK_LIVE) {
            return new FacebookLiveBroadcast(appContext, broadcastId, rtmpLink, streamId);
        }
        return null;
    }

    abstract public void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void createLiveBroadcast(Fragment fragment, HashMap<String, Object> paramaters, CreateCallback callback);

    public abstract void updateBroadcast(HashMap<String, Object> paramaters, CreateCallback callback);

    public abstract void fetchDetails(StatusCallback callback);

    public abstract void endLiveBroadcast(CreateCallback callback);

    abstract public void setStatusListener(EventCallback listener);

    public abstract void stopLiveBroadcast(CreateCallback callback);

    /**
     * Protected, so outside this package only subclasses can call it; LiveManager calls it from
     * the same package when removing a stream.
     */
    abstract protected void release();

    abstract protected void setStreamEnabled(boolean enabled);

    public abstract State getState();

    public abstract BroadcastInfo getLiveInfo();

    public abstract Platform getPlatform();

    public abstract void setPublic(boolean isPublic);

    public abstract String getStreamId();

    public abstract ArrayList<String> getCategories();

    public abstract ArrayList<String> getTags();
}
