/*
 * A FrameLayout that holds a recording status view and a live-stream status view, creating a
 * default view for either one when none is supplied. Only the two setters act on the layout:
 * refresh, setStopCallback, setActive, showDefault and hideStatus have no body, and isConnected
 * returns false.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;

public class StatusContainerView extends FrameLayout{

    public RecordingStatusView recordingStatusView;
    public LiveStreamStatusView liveStreamStatusView;

    public StatusContainerView(Context context,RecordingStatusView recordingStatusView,LiveStreamStatusView liveStreamStatusView) {
        super(context);
        // The recording view is set first, so when both defaults are created the live-stream view
        // is the later child and FrameLayout draws it on top.
        setRecordingStatusView(recordingStatusView);
        setLiveStreamStatusView(liveStreamStatusView);
    }

    public void refresh(){

    }

    public void setRecordingStatusView(RecordingStatusView recordingStatusView){
        // With null, a new view is built from this layout's context and added as a child. A
        // supplied view is only stored, not added, so the caller decides where it sits in the
        // hierarchy.
        if(recordingStatusView == null){
            this.recordingStatusView = new RecordingStatusView(getContext());
            addView(this.recordingStatusView);
        } else {
            this.recordingStatusView =  recordingStatusView;
        }
    }

    public void setLiveStreamStatusView(LiveStreamStatusView statusView){
        // Same rule as the recording view: only the default view is added as a child.
        if(statusView == null){
            this.liveStreamStatusView = new LiveStreamStatusView(getContext());
            addView(this.liveStreamStatusView);
        } else {
            this.liveStreamStatusView = statusView;
        }
    }

    public void setStopCallback(FNPlayerView.StopCallback callback){

    }

    public void setActive(boolean isActive){

    }

    public boolean isConnected(){
        return false;
    }

    public void showDefault(){

    }

    public void hideStatus(){

    }
}
