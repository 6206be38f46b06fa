/*
 * Wraps an FN360PlayerView and its MDVRLibrary behind the PlayerBase contract. The constructor
 * only stores the live flag, the RTSP transport and an optional url. createView builds the view
 * from these, attaches playerListener and sets live and hardware decoding. Later calls need that
 * view, and most also need its VR library; they return false or do nothing when either is missing.
 * On the ready event, playerListener classifies the video by its frame size. The layout setters
 * turn a view mode and a display mode into raw library ids, passed through requestProjectionMode
 * or requestDisplayMode.
 */
package com.zenlavik.fnmulticam.player.vr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.media.player.vr.FN360PlayerView;
import com.zenlavik.media.player.vr.OnFN360PlayerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class VrPlayer extends PlayerBase{
    private Context context;
    private FN360PlayerView player;
    private String transport = null;
    private String url = null;
    private boolean localFile;
    /**
     * Live flag of this instance, set by the constructor.
     */
    private boolean isLive;
    /**
     * Assigned only in createView; every listener method dereferences it without a null check.
     */
    private PlayerCallback callback;
    private OnFN360PlayerListener playerListener = new OnFN360PlayerListener() {
        @Override
        public void onReady() {
            // If no view exists yet, the reported mode stays VIEW_MODE_NORMAL. Otherwise it comes
            // from detectVrMode; for example, a 3840x1920 stream gives DISPLAY_FULL_DEWARP.
            int mode = PlayerBase.VIEW_MODE_NORMAL;
            if (player != null) {
                int width = player.getVideoWidth();
                int height = player.getVideoHeight();
                mode = detectVrMode(width, height);
            }
            callback.onProgress(mode);
        }

        @Override
        public void onPrepared() {
            // Only prepared and start are reposted to the main thread; the other events reach the
            // callback on the thread the view uses.
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPrepared();
                }
            });
        }

        @Override
        public void onTimeChanged(long position, long duration) {
            callback.onTimeChanged(position, duration);
        }

        @Override
        public void onStart() {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }

        @Override
        public void onPause() {
            callback.onPause();
        }

        @Override
        public void onStop() {
            callback.onStop();
        }
    };

    public VrPlayer(Context context, boolean isLive, String transport, String url) {
        this.context = context;
        this.isLive = isLive;
        this.transport = transport;
        this.url = url;
    }

    @Override
    public View createView(Context context, PlayerCallback callback) {
        Logger.log("FN360Player", "initView(): isLive = " + isLive);
        this.callback = callback;
        this.context = context;
        // A non-empty url goes to the three-argument constructor, and a null or empty one uses the
        // two-argument form. In both cases "tcp" selects RTSP mode 1 and any other transport, null
        // included, selects 0.
        if (url != null && url.length() > 0)
            player = new FN360PlayerView(context, (transport != null && transport.equals("tcp")) ? 1 : 0, url);
        else
            player = new FN360PlayerView(context, (transport != null && transport.equals("tcp")) ? 1 : 0);
        player.setOnFN360PlayerListener(playerListener);
        // Live decoding follows the constructor flag. Hardware decoding is added only for non-live
        // streams on API 16 or newer when the config switch is on.
        player.setLiveDecoding(isLive);
        if (AppConfig.HARDWARE_DECODING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isLive)
            player.setHardwareDecoding(true);

        return player;
    }

    // The numeric modes below are raw projection / display mode ids of the VR library.
    @Override
    public boolean setViewSize(Activity activity, int viewType, int viewSize) {
        // viewType is ignored. A viewSize outside 0 to 2 changes no projection, but the
        // screen-mode request below still runs.
        if (viewSize == 0)
            requestProjectionMode(activity, 209);
        else if (viewSize == 1)
            requestProjectionMode(activity, 207);
        else if (viewSize == 2)
            requestProjectionMode(activity, 208);

        // The result reflects only this last request. setScreenMode maps 101 to glass display if
        // it equals TYPE_VR, and to normal display otherwise.
        return setScreenMode(activity, 101);
    }

    @Override
    public boolean setGestureListener(MDVRLibrary.IGestureListener gestureListener) {
        boolean success = false;
        // The listener can only be attached once the view has created its VR library; false means
        // nothing was attached.
        if (player != null && player.getVRLibrary() != null) {
            player.getVRLibrary().setGestureListener(gestureListener);
            success = true;
        }
        return success;
    }

    @Override
    public void seek(long position) {
        Logger.log("FN360Player", "seek() : " + position);
        if (player != null)
            player.seek(position);
    }

    @Override
    public void stop() {
        Logger.log("FN360Player", "stop()");
        if (player != null)
            player.stop();
    }

    @Override
    public void pause() {
        Logger.log("FN360Player", "pause()");
        if (player != null)
            player.pause();
    }

    @Override
    public void reset() {
        Logger.log("FN360Player", "destroy()");
        if (player != null)
            player.destroy();
    }

    @Override
    public void release() {
        Logger.log("FN360Player", "play() :  isLive =  " + isLive);
        if (player != null)
            player.play();
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public boolean isReady() {
        // Reports motion-sensor support from the view, not readiness of playback.
        return (player != null ? player.getMotionSupport() : false);
    }

    @Override
    public boolean setOrientation(Activity activity, int viewMode) {
        boolean success = false;
        if (player != null && player.getVRLibrary() != null) {
            // Without motion support, the requested mode is replaced by touch interaction, and
            // true is still returned because a switch was requested.
            if (player.getMotionSupport())
                player.getVRLibrary().switchInteractiveMode(activity, viewMode);
            else
                player.getVRLibrary().switchInteractiveMode(activity, MDVRLibrary.INTERACTIVE_MODE_TOUCH);
            success = true;
        }
        return success;
    }

    @Override
    public boolean setScreenMode(Activity activity, int mode) {
        if (mode == TYPE_VR)
            return requestDisplayMode(activity, MDVRLibrary.DISPLAY_MODE_GLASS);
        else
            return requestDisplayMode(activity, MDVRLibrary.DISPLAY_MODE_NORMAL);
    }

    @Override
    public boolean setMute(boolean mute) {
        boolean success = false;
        if (player != null) {
            player.setMirror(mute);
            success = true;
        }
        return success;
    }

    @Override
    public boolean enterFullscreen(Activity activity) {
        // Entering fullscreen changes the projection, but leaving it changes the display mode, so
        // the two calls do not undo each other directly.
        return requestProjectionMode(activity, 225);
    }

    @Override
    public boolean exitFullscreen(Activity activity) {
        return requestDisplayMode(activity, 103);
    }

    @Override
    public boolean setPanelSize(Activity activity, int viewMode, int displayMode) {
        // Both dewarp display modes use switchViewModeAlt; every other display mode uses
        // switchViewMode.
        if (displayMode == DISPLAY_HALF_DEWARP || displayMode == DISPLAY_FULL_DEWARP)
            return switchViewModeAlt(activity, viewMode);
        else
            return switchViewMode(activity, viewMode);
    }

    @Override
    public boolean setZoom(Activity activity, int viewMode, int displayMode) {
        // Half dewarp selects the panorama table, full dewarp selects the stereo table, and
        // anything else selects the flat table.
        if (displayMode == DISPLAY_HALF_DEWARP)
            return switchPanoramaMode(activity, viewMode);
        else if (displayMode == DISPLAY_FULL_DEWARP)
            return switchStereoMode(activity, viewMode);
        else
            return switchFlatMode(activity, viewMode);
    }

    /**
     * Keyed on VIEW_MODE_BALL and VIEW_MODE_360, and any other view mode sends nothing and returns
     * false. Each id matches the bottom-position entry of the switch helpers: ball takes the
     * setPanelSize table and 360 takes the setZoom table. For example, full dewarp with 360 gives
     * 223, as switchStereoMode does for POSITION_BOTTOM.
     */
    @Override
    public boolean setCrop(Activity activity, int viewMode, int displayMode) {
        boolean success = false;
        if (displayMode == DISPLAY_HALF_DEWARP) {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 220);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 218);
        } else if (displayMode == DISPLAY_FULL_DEWARP) {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 220);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 223);
        } else {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 214);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 205);
        }
        return success;
    }

    /**
     * Same structure as setCrop, but each id matches the upper-position entry of the switch
     * helpers. For example, normal display with ball gives 213, as switchViewMode does for
     * POSITION_UPPER.
     */
    @Override
    public boolean setOffset(Activity activity, int viewMode, int displayMode) {
        boolean success = false;
        if (displayMode == DISPLAY_HALF_DEWARP) {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 221);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 201);
        } else if (displayMode == DISPLAY_FULL_DEWARP) {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 221);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 224);
        } else {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 213);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 203);
        }
        return success;
    }

    /**
     * Same structure again, using the front-position entries. For example, half dewarp with 360
     * gives 217, as switchPanoramaMode does for POSITION_FRONT.
     */
    @Override
    public boolean setRotation(Activity activity, int viewMode, int displayMode) {
        boolean success = false;
        if (displayMode == DISPLAY_HALF_DEWARP) {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 219);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 217);
        } else if (displayMode == DISPLAY_FULL_DEWARP) {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 219);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 222);
        } else {
            if (viewMode == VIEW_MODE_BALL)
                success = requestProjectionMode(activity, 215);
            else if (viewMode == VIEW_MODE_360)
                success = requestProjectionMode(activity, 212);
        }
        return success;
    }

    /**
     * True means the request reached the library, not that the mode took effect.
     */
    private boolean requestDisplayMode(Activity activity, int mode) {
        boolean success = false;
        if (player != null && player.getVRLibrary() != null) {
            player.getVRLibrary().switchDisplayMode(activity, mode);
            success = true;
        }
        return success;
    }

    /**
     * Same rule as requestDisplayMode: true means the request was handed to the library, not that
     * it took effect.
     */
    private boolean requestProjectionMode(Activity activity, int projectionMode) {
        boolean success = false;
        if (player != null && player.getVRLibrary() != null) {
            player.getVRLibrary().switchProjectionMode(activity, projectionMode);
            success = true;
        }
        return success;
    }

    /**
     * Square frames count as single fisheye, and 2:1 frames count as dewarp, split at 1920x1080.
     * For example, 1920x960 gives DISPLAY_HALF_DEWARP, while 2560x1280 exceeds the width limit and
     * gives DISPLAY_FULL_DEWARP. Any other ratio, or a zero or negative size, stays
     * DISPLAY_NORMAL.
     */
    private int detectVrMode(int width, int height) {
        int displayMode = DISPLAY_NORMAL;
        if (width > 0 && height > 0) {
            if (width == height)
                displayMode = DISPLAY_SINGLE_FISHEYE;
            else if (width == 2 * height) {
                if (width <= 1920 && height <= 1080)
                    displayMode = DISPLAY_HALF_DEWARP;
                else
                    displayMode = DISPLAY_FULL_DEWARP;
            } else
                displayMode = DISPLAY_NORMAL;
        }
        Logger.log("FN360Player", "detectVRMode(): VR Mode = " + displayMode + ", width = " + width + ", height = " + height);
        return displayMode;
    }

    /**
     * Only the three positions are mapped; any other value sends nothing and returns false. The
     * same holds for the four helpers below.
     */
    private boolean switchViewMode(Activity activity, int viewMode) {
        boolean success = false;
        if (viewMode == POSITION_BOTTOM)
            success = requestProjectionMode(activity, 214);
        else if (viewMode == POSITION_UPPER)
            success = requestProjectionMode(activity, 213);
        else if (viewMode == POSITION_FRONT)
            success = requestProjectionMode(activity, 215);
        return success;
    }

    private boolean switchViewModeAlt(Activity activity, int viewMode) {
        boolean success = false;
        if (viewMode == POSITION_BOTTOM)
            success = requestProjectionMode(activity, 220);
        else if (viewMode == POSITION_UPPER)
            success = requestProjectionMode(activity, 221);
        else if (viewMode == POSITION_FRONT)
            success = requestProjectionMode(activity, 219);
        return success;
    }

    private boolean switchFlatMode(Activity activity, int viewMode) {
        boolean success = false;
        if (viewMode == POSITION_BOTTOM)
            success = requestProjectionMode(activity, 205);
        else if (viewMode == POSITION_UPPER)
            success = requestProjectionMode(activity, 203);
        else if (viewMode == POSITION_FRONT)
            success = requestProjectionMode(activity, 212);
        return success;
    }

    private boolean switchPanoramaMode(Activity activity, int viewMode) {
        boolean success = false;
        if (viewMode == POSITION_BOTTOM)
            success = requestProjectionMode(activity, 218);
        else if (viewMode == POSITION_UPPER)
            success = requestProjectionMode(activity, 201);
        else if (viewMode == POSITION_FRONT)
            success = requestProjectionMode(activity, 217);
        return success;
    }

    private boolean switchStereoMode(Activity activity, int viewMode) {
        boolean success = false;
        if (viewMode == POSITION_BOTTOM)
            success = requestProjectionMode(activity, 223);
        else if (viewMode == POSITION_UPPER)
            success = requestProjectionMode(activity, 224);
        else if (viewMode == POSITION_FRONT)
            success = requestProjectionMode(activity, 222);
        return success;
    }

    @Override
    public void setDataSource(String path, String transport) {
        Logger.log("FN360Player", "play():  path = " + path + ", isLive = " + isLive);
        if (path != null) {
            File file = new File(path);
            // localFile is updated before the view check, so it describes the last path even when
            // no view exists.
            localFile = file.exists();
            if (localFile)
                path = Uri.fromFile(file).toString();
            if (player != null)
                player.setVideoUri(Uri.parse(path));
        }
    }

    @Override
    public byte[] readFrame() {
        // A missing view, an unknown size or a failed capture all yield an empty array rather than
        // null.
        byte[] frame = null;
        if (player != null) {
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();
            if (width > 0 && height > 0) {
                // The bitmap holds 4 bytes per pixel, so a 1920x960 frame briefly needs 7,372,800
                // bytes before the JPEG encoding at quality 100.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (player.captureFrame(bitmap)) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    frame = stream.toByteArray();
                }
            }
            if (frame == null)
                frame = new byte[0];
        } else
            frame = new byte[0];
        return frame;
    }
}
