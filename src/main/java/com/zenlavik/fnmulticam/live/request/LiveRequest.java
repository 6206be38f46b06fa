/*
 * Carries one live-streaming request: an enabled flag, plus an optional broadcast id and title,
 * all fixed by the constructor, and further fields filled by chained setters. Nothing is
 * validated, and any field never set stays null. The state listener, broadcast info and extras map
 * are held by reference for whoever reads the request.
 */
package com.zenlavik.fnmulticam.live.request;

import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.live.model.BroadcastInfo;

import java.util.HashMap;

public class LiveRequest {
    private boolean enabled;
    private LiveStream2.State listener;
    private BroadcastInfo broadcastInfo;
    private String channelId, streamKey, broadcastId, title;
    /**
     * Free-form values keyed by string; kept as the caller's own map, so later changes by the
     * caller show here too.
     */
    private HashMap<String, Object> extras;

    /**
     * Leaves broadcast id, title and every field set by the chained setters null.
     */
    public LiveRequest(boolean enabled) {
        this.enabled = enabled;
    }

    public LiveRequest(boolean enabled, String broadcastId) {
        this.enabled = enabled;
        this.broadcastId = broadcastId;
    }

    public LiveRequest(boolean enabled, String broadcastId, String title) {
        this.enabled = enabled;
        this.broadcastId = broadcastId;
        this.title = title;
    }

    /**
     * Returns this so setters chain, e.g. new LiveRequest(true).setChannelId(c).setStreamKey(k)
     * builds one request in a single expression.
     */
    public LiveRequest setListener(LiveStream2.State listener) {
        this.listener = listener;
        return this;
    }

    public LiveRequest setBroadcastInfo(BroadcastInfo broadcastInfo) {
        this.broadcastInfo = broadcastInfo;
        return this;
    }

    public LiveRequest setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public LiveRequest setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LiveRequest setStreamKey(String streamKey) {
        this.streamKey = streamKey;
        return this;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public LiveStream2.State getListener() {
        return listener;
    }

    public BroadcastInfo getBroadcastInfo() {
        return broadcastInfo;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }


}
