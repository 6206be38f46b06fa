/*
 * Adapts an FNVideoView to the PlayerBase contract and to MediaController.MediaPlayerControl, so a
 * standard media controller can drive it. createView must run first. It stores the callback,
 * builds the view with the live flag and attaches the listener. Until then every playback method
 * does nothing or returns 0, false or null. View events flow back through videoViewListener into
 * the PlayerCallback. The layout, projection and screen-mode methods return false because this
 * flat view offers none of those controls.
 */
package com.zenlavik.fnmulticam.player.vr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.MediaController;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.media.player.video.FNVideoView;
import com.zenlavik.media.player.video.OnFNVideoViewListener;

public class VideoViewPlayer extends PlayerBase implements MediaController.MediaPlayerControl {
    private Context context;
    private FNVideoView videoView;
    /**
     * Live flag of this instance, set by the constructor.
     */
    private boolean isLive;
    /**
     * Assigned only in createView and dereferenced by every listener method without a null check.
     */
    private PlayerCallback callback;
    private boolean seekForwardAllowed;
    private boolean seekBackwardAllowed;
    private boolean pausable = true;
    private int cachedPosition = 0;
    private int cachedDuration = 0;
    /**
     * createView assigns callback before it attaches this listener, so events raised by the view
     * always find a callback.
     */
    private OnFNVideoViewListener videoViewListener = new OnFNVideoViewListener() {
        @Override
        public void onReady(FNVideoView view) {
            // A flat view has no VR layout, so readiness always maps to DISPLAY_NORMAL instead of
            // being derived from the frame size as VrPlayer does.
            callback.onProgress(DISPLAY_NORMAL);
        }

        @Override
        public void onPrepared(FNVideoView view) {
            // Prepared and start are reposted so the callback runs on the main thread; ready,
            // time, pause and stop are passed on whatever thread the view uses.
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPrepared();
                }
            });
        }

        @Override
        public void onTimeChanged(FNVideoView view, long position, long duration) {
            callback.onTimeChanged(position, duration);
        }

        @Override
        public void onStart(FNVideoView view) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }

        @Override
        public void onPause(FNVideoView view) {
            callback.onPause();
        }

        @Override
        public void onStop(FNVideoView view) {
            callback.onStop();
        }
    };

    /**
     * Only stores the context and live flag; no view exists until createView.
     */
    public VideoViewPlayer(Context context, boolean isLive) {
        this.context = context;
        this.isLive = isLive;
    }

    @Override
    public View createView(Context context, PlayerCallback callback) {
        this.callback = callback;
        this.context = context;
        // The live flag is fixed into the view at construction, so changing it later has no effect
        // on this view.
        videoView = new FNVideoView(context, isLive);
        videoView.setOnFNVideoViewListener(videoViewListener);
        // Hardware decoding is requested only when the config switch is on, the device runs API 16
        // (Jelly Bean) or newer, and the stream is not live.
        if (AppConfig.HARDWARE_DECODING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isLive)
            videoView.setHardwareDecoding(true);
        return videoView;
    }

    @Override
    public boolean setViewSize(Activity activity, int viewType, int viewSize) {
        return false;
    }

    @Override
    public boolean setGestureListener(MDVRLibrary.IGestureListener gestureListener) {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        // Nothing in this class assigns the seek flags or pausable, so a controller sees seeking
        // disabled in both directions and pause enabled.
        return seekForwardAllowed;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackwardAllowed;
    }

    @Override
    public boolean canPause() {
        return pausable;
    }

    @Override
    public void seek(long position) {
        // seek takes a long for PlayerBase, while seekTo further down takes an int for
        // MediaPlayerControl; both go straight to the view.
        if (videoView != null)
            videoView.seek(position);
    }

    @Override
    public void stop() {
        if (videoView != null)
            videoView.stop();
    }

    @Override
    public void reset() {
        if (videoView != null)
            videoView.destroy();
    }

    @Override
    public void release() {
        if (videoView != null)
            videoView.play();
    }

    @Override
    public boolean isPlaying() {
        return (videoView != null ? videoView.isPlaying() : false);
    }

    @Override
    public boolean isReady() {
        // Returns false unconditionally; VrPlayer uses this method to report motion-sensor
        // support, which a flat view does not offer.
        return false;
    }

    @Override
    public boolean setOrientation(Activity activity, int viewMode) {
        return false;
    }

    @Override
    public boolean setScreenMode(Activity activity, int mode) {
        return false;
    }

    @Override
    public boolean setMute(boolean mute) {
        boolean success = false;
        if (videoView != null) {
            videoView.setMirror(mute);
            success = true;
        }
        return success;
    }

    @Override
    public int getCurrentPosition() {
        return (videoView != null ? videoView.getCurrentPosition() : 0);
    }

    @Override
    public void seekTo(final int pos) {
        if (videoView != null)
            videoView.seekTo(pos);
    }

    @Override
    public int getDuration() {
        return (videoView != null ? videoView.getDuration() : 0);
    }

    @Override
    public boolean enterFullscreen(Activity activity) {
        return false;
    }

    @Override
    public boolean exitFullscreen(Activity activity) {
        return false;
    }

    @Override
    public boolean setPanelSize(Activity activity, int viewMode, int displayMode) {
        return false;
    }

    @Override
    public boolean setZoom(Activity activity, int viewMode, int displayMode) {
        return false;
    }

    @Override
    public boolean setCrop(Activity activity, int viewMode, int displayMode) {
        return false;
    }

    @Override
    public boolean setOffset(Activity activity, int viewMode, int displayMode) {
        return false;
    }

    @Override
    public boolean setRotation(Activity activity, int viewMode, int displayMode) {
        return false;
    }

    /**
     * The work is posted to the view's UI-thread queue. The RTSP mode is set before the path so
     * that it applies to the newly opened stream. A "tcp" transport selects mode 1, and anything
     * else, null included, selects 0.
     */
    @Override
    public void setDataSource(final String path, final String transport) {
        if (videoView != null)
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setRtspMode((transport != null && transport.equals("tcp")) ? 1 : 0);
                    videoView.setVideoPath(path);
                }
            });
    }

    /**
     * Unlike setDataSource, this calls the view directly instead of posting. A null transport
     * throws NullPointerException once a view exists.
     */
    public void setTransport(String transport) {
        if (videoView != null)
            videoView.setRtspMode(transport.equals("tcp") ? 1 : 0);
    }

    @Override
    public byte[] readFrame() {
        // Returns null when there is no view, whereas VrPlayer returns an empty array in the same
        // situation.
        return (videoView != null ? videoView.captureFrame() : null);
    }

    @Override
    public void pause() {
        if (videoView != null)
            videoView.pause();
    }

    @Override
    public void start() {
        if (videoView != null)
            videoView.start();
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        // Before createView this reports 0; afterwards it reports the view's buffered percentage,
        // which MediaController draws as secondary progress.
        return (videoView != null ? videoView.getBufferPercentage() : 0);
    }
}
