// Stands in for the YouTube Android player's YouTubePlayerSupportFragment (no registry serves it; the player app is
// not rebuilt): a plain support Fragment that names the video it was asked to load. It starts with a developer key
// and reports a load, but no video plays here.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider, YouTubePlayer {
    private TextView view;
    private String videoId;
    private PlayerStateChangeListener listener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        // Any non-empty key passes and the answer comes before returning, while the YouTube player
        // checks the key with its service and answers later.
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            listener.onInitializationSuccess(this, this, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("YouTube " + (videoId != null ? videoId : ""));
        return view;
    }

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        if (view != null) {
            view.setText("YouTube " + videoId);
        }
        // Both calls come at once; onVideoStarted, onVideoEnded and onError never fire here.
        if (listener != null) {
            listener.onLoading();
            listener.onLoaded(videoId);
        }
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.listener = listener;
    }
}
