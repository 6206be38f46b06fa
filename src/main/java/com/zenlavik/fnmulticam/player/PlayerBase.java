/*
 * Defines the abstract contract a video player implementation offers the app. An implementation
 * builds its own View and reports playback events to a PlayerCallback. It takes a URL and a user
 * string as its source, and is then driven through playback, display and VR-related setters, most
 * of which take the host Activity and return a boolean. The int constants mirror ordinals of the
 * Preferences enums, so ints stored by ordinal can be compared against them directly.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.fnmulticam.prefs.Preferences;

public abstract class PlayerBase {
    /**
     * Each constant is an enum ordinal, so it follows declaration order: reordering or inserting a
     * Preferences enum value changes these numbers and makes previously stored ints map to a
     * different mode.
     */
    public static final int VIEW_MODE_NORMAL = Preferences.ViewMode.MODE_NORMAL.ordinal();
    public static final int VIEW_MODE_360 = Preferences.ViewMode.MODE_360_VR.ordinal();
    public static final int VIEW_MODE_SEGMENTATION = Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal();
    public static final int VIEW_MODE_BALL = Preferences.ViewMode.MODE_BALL.ordinal();
    public static final int DISPLAY_NORMAL = Preferences.DisplayMode.MODE_NORMAL.ordinal();
    public static final int DISPLAY_SINGLE_FISHEYE = Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal();
    public static final int DISPLAY_HALF_DEWARP = Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal();
    public static final int DISPLAY_DUAL_FISHEYE = Preferences.DisplayMode.MODE_DUAL_FISHEYES.ordinal();
    public static final int DISPLAY_FULL_DEWARP = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
    public static final int POSITION_UPPER = Preferences.SettingsPosition.SETTINGS_UPPER.ordinal();
    public static final int POSITION_BOTTOM = Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal();
    public static final int POSITION_FRONT = Preferences.SettingsPosition.SETTINGS_FRONT.ordinal();
    public static final int TYPE_NORMAL = Preferences.SettingsMode.SETTINGS_NORMAL.ordinal();
    public static final int TYPE_VR = Preferences.SettingsMode.SETTINGS_VR.ordinal();


    public enum PlayerStatus {
        STATUS_PREPARE,
        STATUS_PLAYING,
        STATUS_PAUSE,
        STATUS_STOP
    }

    /**
     * Receives playback events from an implementation: onTimeChanged carries a current value and a
     * total as longs, and onProgress carries a single int.
     */
    public interface PlayerCallback {
        void onPrepared();

        void onStart();

        void onProgress(int progress);

        void onPause();

        void onTimeChanged(long v, long total);

        void onStop();
    }

    /**
     * Returns the view that renders playback; the callback passed here is the one the
     * implementation reports its events to.
     */
    public abstract View createView(final Context context, final PlayerCallback callback);

    public abstract void release();

    // media data
    public abstract void setDataSource(String url, String usr);

    public abstract boolean isPlaying();

    public abstract boolean isReady();

    public abstract byte[] readFrame();

    // control
    public abstract boolean setMute(boolean mute);

    public abstract void pause();

    public abstract void stop();

    public abstract void reset();

    public abstract void seek(long offset);

    // display
    public abstract boolean enterFullscreen(Activity activity);

    public abstract boolean exitFullscreen(Activity activity);

    public abstract boolean setOrientation(Activity activity, int orientation);


    // other feature
    public abstract boolean setGestureListener(MDVRLibrary.IGestureListener listener);

    public abstract boolean setScreenMode(Activity activity, int mode);

    public abstract boolean setViewSize(Activity activity, int width, int height);

    public abstract boolean setPanelSize(Activity activity, int width, int height);

    public abstract boolean setRotation(Activity activity, int x, int y);

    public abstract boolean setOffset(Activity activity, int x, int y);

    public abstract boolean setZoom(Activity activity, int x, int y);

    public abstract boolean setCrop(Activity activity, int width, int height);
}
