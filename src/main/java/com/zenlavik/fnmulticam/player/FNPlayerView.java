/*
 * Wraps a swappable video player backend in a FrameLayout with play, seek, scale and settings
 * controls, and mirrors the backend's callbacks into a status field and a PlayerListener.
 * initPlayer must run first: it picks a SurfacePlayer, VideoViewPlayer or VrPlayer by PlayerType
 * and inserts that backend's view under the inflated controls. Playback starts either from the
 * play buttons, which ask the listener for a path, or from play and prepareAndPlay, which post
 * setDataSource to the main thread. Stopping runs on a worker thread under playLock, and a static
 * stopping flag makes a later start wait. Backend callbacks update the buttons, the seek bar and a
 * five-second auto-hide timer, and VR view settings are read from Preferences and pushed to the
 * backend.
 */
package com.zenlavik.fnmulticam.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.player.MediaInfoQueue;
import com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus;
import com.zenlavik.fnmulticam.player.local.SurfacePlayer;
import com.zenlavik.fnmulticam.player.vr.VideoViewPlayer;
import com.zenlavik.fnmulticam.player.vr.VrPlayer;
import com.zenlavik.fnmulticam.prefs.Preferences;

/**
 * Implements PlayerBase.PlayerCallback so the backend created in initPlayer can report start,
 * prepare, pause, stop, progress and time changes back to this view.
 */
public class FNPlayerView extends FrameLayout implements PlayerBase.PlayerCallback {

    /**
     * Backend chosen by initPlayer; null before that, and most control methods then return false
     * without acting.
     */
    private PlayerBase player;

    /**
     * Holds the view returned by the backend's createView, added beneath the controls, made
     * visible once setDataSource has been called and hidden again by onStart, onPause and onStop.
     */
    private View loadingView;
    private RelativeLayout ctrlLayout;
    private RelativeLayout seekLayout;
    private RelativeLayout subSeekLayout;
    private ImageView thumbImage;
    private ImageView playButton;
    private ImageView settingsButton;
    private ImageView scaleButton;
    private ImageView subPlayButton;
    private TextView timeText;
    private TextView lengthText;
    private SeekBar seekBar;
    private PlayerSettingLayout settingLayout;


    /**
     * Set by initPlayer; onProgress checks it for PLAYER_360_LIVE to decide whether to store a
     * display mode.
     */
    private PlayerType playerType;
    public enum PlayerType{
        PLAYER_LOCAL, PLAYER_IJK, PLAYER_IJK_LIVE, PLAYER_360 , PLAYER_360_LIVE, PLAYER_360_LOCAL
    }

    ////////////////////////////////////
    // basic view start

    public FNPlayerView(Context context) {
        super(context);
        // Attaches the control layout to this FrameLayout; the backend view is later inserted at
        // index 0 beneath it.
        View v = LayoutInflater.from(context).inflate(R.layout.ui_player_ctrl, this, true);
        bindViews(v);
    }

    public FNPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.ui_player_ctrl, this, true);
        bindViews(v);
    }

    public FNPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = LayoutInflater.from(context).inflate(R.layout.ui_player_ctrl, this, true);
        bindViews(v);
    }

    /**
     * Looks up the controls, routes their clicks to clickListener, and starts with play, seek and
     * settings hidden and the status at STOP, so initPlayer must later make the play button
     * visible.
     */
    private void bindViews(View v){
        ctrlLayout = v.findViewById(R.id.rl_ctrl);
        seekLayout = v.findViewById(R.id.rl_seek);
        subSeekLayout = v.findViewById(R.id.rl_subseek);
        thumbImage = v.findViewById(R.id.img_thumb);
        playButton = v.findViewById(R.id.img_play);
        subPlayButton = v.findViewById(R.id.img_subplay);
        timeText = v.findViewById(R.id.txt_time);
        lengthText = v.findViewById(R.id.txt_length);
        settingsButton = v.findViewById(R.id.img_settings);
        settingLayout = v.findViewById(R.id.player_setting);
        scaleButton = v.findViewById(R.id.img_scale);

        seekBar = v.findViewById(R.id.sb);

        settingsButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        subPlayButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags restart the hide timer; updates from onTimeChanged pass fromUser as
            // false and leave the timer alone.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    resetHideTimer();
                }
            }

            // The bar counts whole seconds (see onTimeChanged), so the progress is turned back
            // into milliseconds; for example, progress 75 seeks to 75000.
            public void onStopTrackingTouch(SeekBar seekBar) {
                player.seek(FNPlayerView.this.seekBar.getProgress() * 1000);
            }
        });
        playButton.setVisibility(GONE);
        subPlayButton.setVisibility(GONE);
        subSeekLayout.setVisibility(GONE);
        seekLayout.setVisibility(GONE);

        settingsButton.setVisibility(GONE);

        playStatus = PlayerBase.PlayerStatus.STATUS_STOP;
    }

    @SuppressLint("DefaultLocale")
    private String formatTime(int seconds) {
        int hour = seconds / 3600;
        int min = seconds % 3600 / 60;
        int sec = seconds % 60;
        String text;

        if (hour > 0) {
            text = String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            text = String.format("%02d:%02d", min, sec);
        }

        return (text);
    }

    /**
     * Message 0 hides the controls through the listener after 5000 ms; each call removes any
     * pending one first, so only the latest interaction counts, and outside playing or preparing
     * the timer is just cancelled.
     */
    private void resetHideTimer() {
        if (isPlayingOrPreparing()) {
            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessageDelayed(0, 5000);
        } else {
            uiHandler.removeMessages(0);
        }
    }

    private void cancelHideTimer() {
        uiHandler.removeMessages(0);
    }

    // basic view end
    ////////////////////////////////////////////


    public void setControllerShown(boolean isShown) {

        // While stopped, the play, sub-seek and settings controls are left as they are; only the
        // outer seek layout follows isShown.
        if(!isStopped()){
            // When the sub play button is in use, the main play button stays hidden even when the
            // controller is shown.
            playButton.setVisibility(isShown && !AppConfig.useSubPlayButton ? VISIBLE : GONE);
            subSeekLayout.setVisibility(isShown ? VISIBLE : GONE);
            if(AppConfig.vrSettingsEnabled)settingsButton.setVisibility(isShown ? VISIBLE : GONE);
        }
        resetHideTimer();

        seekLayout.setVisibility(!isShown ? GONE : VISIBLE);
    }

    /**
     * Stores the flag and swaps the scale icon: true shows the scale-down image, false the
     * scale-up one.
     */
    public void setFullScreen(boolean portrait){
        fullScreen = portrait;
        if (portrait) {
            scaleButton.setImageResource(R.drawable.file_btn_scale_down);
        } else {
            scaleButton.setImageResource(R.drawable.file_btn_scale_up);
        }
    }

    private boolean fullScreen;
    private View.OnClickListener scaleListener;

    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.img_play || id == R.id.img_subplay) {

                // From STOP, the listener is asked to prepare and then whether it is busy;
                // playback starts at once only when neither MediaInfoQueue nor the listener has
                // running work.
                if (isStopped()) {
                    boolean isPlaying = false;
                    if (playerListener != null) {
                        playerListener.prepareToPlay();
                        // Read right after prepareToPlay, so work started by that callback counts
                        // as busy.
                        isPlaying = playerListener.isBusy();
                    }
                    if (!MediaInfoQueue.hasRunningTasks() && !isPlaying) {
                        getPlayPath();
                    } else {
                        // Marks that a start is waiting, so callers can tell a delayed start from
                        // an idle player; it is cleared just before getPlayPath runs.
                        playPending = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // wait a short while for pending work before starting playback
                                int count = 0;
                                // Polls every 100 ms while work is still running, at most 16 times
                                // (count 0 through 15), so the start is delayed by up to about 1.6
                                // s and then goes ahead even if work remains.
                                while (count <= 15 && (MediaInfoQueue.hasRunningTasks() || playerListener.isBusy())) {
                                    count++;
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // getPlayPath touches views and the player, so it is posted back
                                // to the main thread.
                                MyApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playPending = false;
                                        getPlayPath();
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    // When not stopped, a playing backend is paused and both buttons switch to the
                    // play icon.
                    if (player.isPlaying()) {
                        playButton.setImageResource(android.R.drawable.ic_media_play);
                        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
                        player.pause();
                    } else {
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                        player.release();
                    }
                }
            } else if (id == R.id.img_settings) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The settings panel opens only when this view is at least half the display
                // height; on a 1920 px display, an 800 px tall view (below 960) gets the
                // full-screen toast instead.
                if (getHeight() < (dm.heightPixels / 2)) {
                    MyApplication.showToast(R.string.fn_msg_switch_to_full_screen, Toast.LENGTH_SHORT);
                } else {
                    if (settingLayout.isShown())
                        settingLayout.hide();
                    else settingLayout.show(FNPlayerView.this);

                }
            }else if (id == R.id.img_scale) {
                // The scale click is handed to the listener set by setOnScaleClickListener and is
                // ignored when none is set.
                if(scaleListener != null){
                    scaleListener.onClick(v);
                }
            }
        }
    };



    /**
     * Bound to the main looper, so the delayed hide message from resetHideTimer runs on the UI
     * thread whichever thread scheduled it.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(playerListener!=null)playerListener.hideControls();
                    break;
            }
        }
    };

    ////////////////////////////////////
    // player start

    private final Object playLock = new Object();
    /**
     * Static, so it is shared by every FNPlayerView: a stop in one instance makes prepareAndPlay
     * in any instance wait until that stop's worker thread clears it.
     */
    private static boolean stopping = false;
    /**
     * Written by the start and stop methods and by the backend callbacks; the is* queries below
     * read only this field, apart from isStopping.
     */
    private PlayerStatus playStatus;
    /**
     * Called on the main thread by stopPlayback once the backend has stopped, or straight away
     * when there is no backend.
     */
    public interface StopCallback{
        void onStopped();
    }


    public boolean isStopped() {
        return playStatus == PlayerStatus.STATUS_STOP;
    }
    public boolean isPaused() {
        return playStatus == PlayerStatus.STATUS_PAUSE;
    }
    public boolean isPreparing() {
        return playStatus == PlayerStatus.STATUS_PREPARE;
    }
    public boolean isPlayingOrPreparing() {
        return playStatus == PlayerStatus.STATUS_PLAYING || playStatus == PlayerStatus.STATUS_PREPARE;
    }
    /**
     * Counts a stop in progress as active, and because stopping is static, that includes a stop
     * running in another instance.
     */
    public boolean isActive(){ return isPlayingOrPreparing() || isPaused() || isStopping();}

    public boolean isStopping() {
        return stopping;
    }

    public boolean isSubSeekShown() {
        return subSeekLayout.getVisibility() == VISIBLE;
    }

    public boolean isSeekShown() {
        return seekLayout.getVisibility() == VISIBLE;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public ImageView getThumbImage() {
        return thumbImage;
    }

    /**
     * Set by setOnPlayerListener; most call sites check it for null, but getPlayPath calls it
     * directly and so needs it set.
     */
    private PlayerListener playerListener;

    /**
     * Resets the view to its stopped look (play icon, thumbnail shown, backend view hidden), sets
     * STOP, reports onCompleted and cancels the hide timer; stopPlayback and stopAsync also run it
     * when they interrupt a preparing player.
     */
    @Override
    public void onStart() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(VISIBLE);
        subSeekLayout.setVisibility(GONE);
        loadingView.setVisibility(GONE);
        thumbImage.setVisibility(VISIBLE);
        if(AppConfig.vrSettingsEnabled)settingsButton.setVisibility(GONE);

        playStatus = PlayerStatus.STATUS_STOP;
        if(playerListener!=null)playerListener.onCompleted();

        this.cancelHideTimer();
    }

    /**
     * Shows the controls and moves to PAUSE, notifying onPaused only on the change so repeated
     * calls do not repeat the event; the hide timer is cancelled so the controls stay up until
     * onProgress restarts it.
     */
    @Override
    public void onPrepared() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        if(!AppConfig.useSubPlayButton)playButton.setVisibility(VISIBLE);
        subSeekLayout.setVisibility(VISIBLE);
        seekLayout.setVisibility(VISIBLE);
        if(AppConfig.vrSettingsEnabled)settingsButton.setVisibility(VISIBLE);

        if(!(playStatus == PlayerStatus.STATUS_PAUSE)){
            playStatus = PlayerStatus.STATUS_PAUSE;
            if(playerListener!=null)playerListener.onPaused();
        }
        this.cancelHideTimer();
    }

    /**
     * Same stopped-state reset as onStart and onStop, but it reports onError to the listener, and
     * the status becomes STOP.
     */
    @Override
    public void onPause() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(VISIBLE);
        subSeekLayout.setVisibility(GONE);
        loadingView.setVisibility(GONE);
        thumbImage.setVisibility(VISIBLE);
        if(AppConfig.vrSettingsEnabled)settingsButton.setVisibility(GONE);

        playStatus = PlayerStatus.STATUS_STOP;
        if(playerListener!=null)playerListener.onError();

        this.cancelHideTimer();
    }

    /**
     * Stopped-state reset that reports onStopped to the listener.
     */
    @Override
    public void onStop() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(VISIBLE);
        subSeekLayout.setVisibility(GONE);
        loadingView.setVisibility(GONE);
        thumbImage.setVisibility(VISIBLE);
        if(AppConfig.vrSettingsEnabled)settingsButton.setVisibility(GONE);

        playStatus = PlayerStatus.STATUS_STOP;
        if(playerListener!=null)playerListener.onStopped();

        this.cancelHideTimer();
    }

    /**
     * Switches to the pause icon and hides the thumbnail, notifies onPlaying only on the first
     * call after another status, then restarts the hide timer.
     */
    @Override
    public void onProgress(int displayMode) {
        if(AppConfig.useSubPlayButton){
            playButton.setVisibility(GONE);
            subPlayButton.setVisibility(VISIBLE);
        }else{
            playButton.setVisibility(VISIBLE);
        }
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        subSeekLayout.setVisibility(VISIBLE);
        seekLayout.setVisibility(VISIBLE);
        thumbImage.setVisibility(GONE);
        if(AppConfig.vrSettingsEnabled){
            // Skipped for live 360 when AppConfig fixes the live display mode; otherwise the mode
            // is saved and all VR settings are re-applied.
            if(!(playerType == PlayerType.PLAYER_360_LIVE && AppConfig.fixedLiveDisplayMode)){
                // vrDisplayMode is set only by initPlayer for PLAYER_360_LIVE, where it overrides
                // the mode the backend reports; initPlayer with playerMode 2 stores 2 whatever
                // displayMode arrives.
                if(vrDisplayMode != -1){
                    Preferences.putInt("vr_display_mode", vrDisplayMode);
                }else{
                    Preferences.putInt("vr_display_mode", displayMode);
                }
                applyDisplaySettings();
            }
            settingsButton.setVisibility(VISIBLE);
        }

        if(!(playStatus == PlayerStatus.STATUS_PLAYING)){
            playStatus = PlayerStatus.STATUS_PLAYING;
            if(playerListener!=null)playerListener.onPlaying();
        }
        this.resetHideTimer();
    }

    /**
     * The value -1 means no override.
     */
    int vrDisplayMode = -1;

    @Override
    public void onTimeChanged(long curTime, long totalTime) {
        // Times arrive in milliseconds and are truncated to whole seconds for the bar and labels;
        // curTime 75500 and totalTime 3725000 give progress 75, max 3725, and labels 01:15 and
        // 01:02:05.
        int length = (int) (totalTime / 1000);
        int time = (int) (curTime / 1000);
        seekBar.setMax(length);
        seekBar.setProgress(time);
        timeText.setText(formatTime(time));
        lengthText.setText(formatTime(length));

        // The listener receives the raw millisecond values, not the truncated seconds.
        if (playerListener != null)playerListener.onProgress(curTime, totalTime);
    }

    /**
     * Maps the ControlType ordinal to a backend orientation code (motion with touch 3, motion 1,
     * touch 2); any other value leaves the result false. The listener hears onUserInteraction only
     * when a backend exists.
     */
    public boolean setControlMode(Activity activity, int mode){
        boolean result = false;
        if(player != null){
            if(mode == Preferences.ControlType.CONTROL_MOTION_WITH_TOUCH.ordinal()){
                result = player.setOrientation(activity, 3);
            }else if(mode == Preferences.ControlType.CONTROL_MOTION.ordinal()){
                result = player.setOrientation(activity, 1);
            }else if(mode == Preferences.ControlType.CONTROL_TOUCH.ordinal()){
                result = player.setOrientation(activity, 2);
            }
            if(playerListener!=null)playerListener.onUserInteraction();
        }
        return result;
    }

    /**
     * Like the setters below, reports user interaction even without a backend, forwards to a
     * single backend method, and returns false when there is none.
     */
    public boolean dispatchTouch(int mode, int timeout){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setPanelSize((Activity) getContext(), mode, timeout);
        }
        return result;
    }

    /**
     * Forwards to the backend's exitFullscreen; the cast requires the context to be an Activity.
     */
    public boolean resetMotionSensor(){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.exitFullscreen((Activity) getContext());
        }
        return result;
    }

    /**
     * Forwards to the backend's enterFullscreen with the host Activity.
     */
    public boolean resetViewport(int mode, int timeout){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.enterFullscreen((Activity) getContext());
        }
        return result;
    }

    public boolean setDirectionAngle(Activity activity, int x, int speed){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setOffset(activity, x, speed);
        }
        return result;
    }

    public boolean setVrFov(Activity activity, int x, int speed){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setCrop(activity, x, speed);
        }
        return result;
    }

    public boolean setViewAngle(Activity activity, int x, int y){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setRotation(activity, x, y);
        }
        return result;
    }

    public boolean setZoomMode(int mode){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setScreenMode((Activity) getContext(), mode);
        }
        return result;
    }

    public boolean setVrScale(int scale, int mode){
        boolean result = false;
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setZoom((Activity) getContext(), scale, mode);
        }
        return result;
    }

    /**
     * Reads the stored vr_settings value (default 0) and passes it to setViewSize along with the
     * given timeout.
     */
    public boolean applyVrSettings(int timeout){
        boolean result = false;
        int mode = Preferences.getInt("vr_settings", 0);
        if(playerListener!=null)playerListener.onUserInteraction();
        if(player != null){
            result = player.setViewSize((Activity) getContext(), mode, timeout);
        }
        return result;
    }

    /**
     * True only with a backend that reports ready; applyDisplaySettings uses it to fall back to
     * touch control.
     */
    public boolean getMotionSupport(){
        return player != null && player.isReady();
    }

    /**
     * The enabled flag is passed straight to setMute; returns false without a backend.
     */
    public boolean setAudioEnabled(boolean enabled){
        if(player != null){
            return player.setMute(enabled);
        }
        return false;
    }

    public boolean setGestureListener(MDVRLibrary.IGestureListener listener){
        return player.setGestureListener(listener);
    }

    /**
     * Starts playback with no option string.
     */
    public boolean play(final String path) {
        return prepareAndPlay(path, null);
    }

    public boolean prepareAndPlay(final String path, final String option) {
        if(player == null){
            return false;
        }else {
            // The status is set to PREPARE before the lock and the posted work, so isPlayingOrPreparing and
            // isActive report true at once, even though setDataSource only runs later on the UI
            // thread.
            playStatus = PlayerStatus.STATUS_PREPARE;
            // playLock is held only while posting, so the setup is not serialized with a stop by
            // the lock; the ordering comes from the stopping flag polled below.
            synchronized (playLock) {
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // onPreparing runs on the main thread before any waiting for a stop.
                        if (playerListener != null) playerListener.onPreparing();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Waits on a worker thread rather than the main thread, so
                                // setDataSource is delayed while any instance has a stop flagged.
                                while (FNPlayerView.stopping){
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                MyApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Back on the main thread, the source is set and the
                                        // backend view shown; the status is already PREPARE.
                                        player.setDataSource(path, option);
                                        loadingView.setVisibility(VISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }
                });
                return true;
            }
        }
    }

    /**
     * Without a backend, the callback and onCloseRequested are still delivered, posted to the main
     * thread, and false is returned.
     */
    public boolean stopPlayback(final StopCallback callback) {
        if(player == null){
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onStopped();
                    if (playerListener != null) playerListener.onCloseRequested();
                }
            });
            return false;
        }else{
            // The status switches to STOP and the static flag is raised at once, so isStopped is
            // true and new starts wait before the backend has actually stopped.
            final PlayerStatus previousStatus = playStatus;
            playStatus = PlayerStatus.STATUS_STOP;
            stopping = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stop runs off the main thread under playLock, and stopping is cleared
                    // before the results are posted.
                    synchronized (playLock) {
                        player.stop();
                        stopping = false;
                        MyApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Interrupting a PREPARE runs onStart to restore the stopped
                                // controls before the callback and onCloseRequested.
                                if (previousStatus == PlayerStatus.STATUS_PREPARE){
                                    onStart();
                                }
                                if (callback != null) callback.onStopped();
                                if (playerListener != null) playerListener.onCloseRequested();
                            }
                        });
                    }
                }
            }).start();
            return true;
        }
    }

    public boolean stopAsync() {
        if(player == null){
            return false;
        }else {
            // Same pattern as stopPlayback, but it resets the player instead of stopping it and
            // never calls the StopCallback or onCloseRequested.
            final PlayerStatus previousStatus = playStatus;
            playStatus = PlayerStatus.STATUS_STOP;
            stopping = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (playLock) {
                        player.reset();
                        stopping = false;
                        // The stopped controls are restored, posted to the main thread, only when
                        // a PREPARE was interrupted.
                        if (previousStatus == PlayerStatus.STATUS_PREPARE) {
                            MyApplication.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    onStart();
                                }
                            });
                        }
                    }
                }
            }).start();
            return true;
        }
    }

    /**
     * Same as stopPlayback with no StopCallback.
     */
    public boolean stop() {
        return stopPlayback(null);
    }

    /**
     * Asks the listener for a path; null leaves everything unchanged, otherwise playback starts
     * and the buttons switch to the pause icon before the backend reports progress.
     */
    public void getPlayPath(){
        String path = playerListener.getPlayPath();
        if(path != null){
            play(path);
            if(AppConfig.useSubPlayButton){
                playButton.setVisibility(GONE);
                subPlayButton.setVisibility(VISIBLE);
            }
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Returns an empty array rather than null when there is no backend.
     */
    public byte[] getFrameData(){
        if(player == null)return new byte[0];
        return player.readFrame();
    }

    public void setOnScaleClickListener(View.OnClickListener listener){
        scaleListener = listener;
    }

    public void initPlayerDefault(PlayerType type , String rtsp ){
        // Uses DISPLAY_NORMAL as the player mode.
        initPlayer(type, PlayerBase.DISPLAY_NORMAL, rtsp);
    }
    public void initPlayer(PlayerType type , int playerMode, String rtsp ){
        // A live RTMP preference containing off is cleared to an empty string before the link is
        // read.
        if(Preferences.getLiveRtmpEnable().contains("off")){
            Preferences.setLiveRtmpEnable("");
        }
        String rtmpLink = Preferences.getLiveRtmpLink();
        Logger.log("FNPlayerView", "initPlayer: playerMode = " + playerMode + ", rtsp = " + rtsp + ", rtmpLink = " + rtmpLink);
        // Removes the previous backend's view so repeated calls do not stack backend views.
        if(loadingView != null)removeView(loadingView);
        playerType = type;

        // Live types (PLAYER_IJK_LIVE and PLAYER_360_LIVE) hide the control bar and the others
        // show it; rtsp goes to setTransport for VideoViewPlayer, and to the VrPlayer constructor
        // together with the RTMP link.
        if(type == PlayerType.PLAYER_LOCAL){
            player = new SurfacePlayer();
            ctrlLayout.setVisibility(VISIBLE);
        }else if(type == PlayerType.PLAYER_IJK_LIVE){
            player = new VideoViewPlayer(getContext(), true);
            ((VideoViewPlayer)player).setTransport(rtsp);
            ctrlLayout.setVisibility(GONE);
        }else if(type == PlayerType.PLAYER_IJK){
            player = new VideoViewPlayer(getContext(), false);
            ((VideoViewPlayer)player).setTransport(rtsp);
            ctrlLayout.setVisibility(VISIBLE);
        }else if(type == PlayerType.PLAYER_360_LIVE){
            vrDisplayMode = playerMode;
            player = new VrPlayer(getContext(), true, rtsp, rtmpLink);
            ctrlLayout.setVisibility(GONE);
        }else if(type == PlayerType.PLAYER_360){
            player = new VrPlayer(getContext(), false, rtsp, rtmpLink);
            ctrlLayout.setVisibility(VISIBLE);
        }else if(type == PlayerType.PLAYER_360_LOCAL){
            player = new VrPlayer(getContext(), false, rtsp, rtmpLink);
            ctrlLayout.setVisibility(VISIBLE);
        }
        // Index 0 puts the backend view behind the inflated controls, since a FrameLayout draws
        // later children on top.
        loadingView = player.createView(getContext(), this);
        addView(loadingView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Resets the status and reveals the play button that bindViews hid.
        playStatus = PlayerStatus.STATUS_STOP;
        playButton.setVisibility(VISIBLE);
    }
    public void setOnPlayerListener(PlayerListener listener){
        this.playerListener = listener;
    }
    /**
     * prepareToPlay, isBusy and getPlayPath are pulled when a play button is pressed, hideControls
     * comes from the hide timer, and the rest report status changes, progress and user
     * interaction.
     */
    public interface PlayerListener{
        void onProgress(long currentTimeMillis,long totalTimeMillis);
        void prepareToPlay();
        boolean isBusy();
        void onPreparing();
        void onPlaying();
        void onPaused();
        void onError();
        void onCompleted();
        void onCloseRequested();
        void onStopped();
        void onUserInteraction();
        void hideControls();
        String getPlayPath();
    }

    /**
     * True only while the play button's background wait is running.
     */
    public boolean playPending = false;

    /**
     * Reads the stored display, fisheye, settings, direction and control values and pushes them to
     * the backend through the setters above. Only the three fisheye display modes branch on the
     * view mode; any other display mode just applies vr_settings with timeout 1.
     */
    public void applyDisplaySettings(){
        int displayMode = Preferences.getInt("vr_display_mode", 0);
        int fisheyesMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
        int settings = Preferences.getInt("vr_settings", 0);
        int direction = Preferences.getInt("vr_direction", 0);
        int control = Preferences.getInt("vr_control", 0);
        if((displayMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal() ||
                displayMode == Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal() ||
                displayMode == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal())){
            if(fisheyesMode == Preferences.ViewMode.MODE_NORMAL.ordinal()){
                applyVrSettings(1);
            }else if(fisheyesMode == Preferences.ViewMode.MODE_360_VR.ordinal()){
                // In 360 VR view, the direction value goes to setVrScale as the scale and the
                // stored settings value picks the zoom mode; the other view modes force
                // TYPE_NORMAL.
                setVrScale(direction, displayMode);
                setZoomMode(settings);
            }else if(fisheyesMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()){
                setVrScale(direction, displayMode);
                setZoomMode(PlayerBase.TYPE_NORMAL);
                resetMotionSensor();
            }else if(fisheyesMode == Preferences.ViewMode.MODE_BALL.ordinal()){
                dispatchTouch(direction, displayMode);
                setZoomMode(PlayerBase.TYPE_NORMAL);
            }else if(fisheyesMode == Preferences.ViewMode.MODE_ASTEROID.ordinal()){
                resetViewport(direction, displayMode);
                setZoomMode(PlayerBase.TYPE_NORMAL);
            }
        }else {
            applyVrSettings(1);
        }

        // Motion control is applied only when the backend is ready; otherwise touch control
        // replaces the stored choice.
        if(getMotionSupport()){
            setControlMode((Activity) getContext(), control);
        }else{
            setControlMode((Activity) getContext(), Preferences.ControlType.CONTROL_TOUCH.ordinal());
        }
    }

}
