/*
 * Adds an MDVRLibrary to the base video view, which it owns and hands every touch, and adapts
 * OnFN360PlayerListener onto the base listener by dropping the view argument. Playback runs
 * through FNVideoView with live set to false, so even an http URL goes to MediaPlayer.
 */
package com.zenlavik.media.player.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.MotionEvent;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.media.player.video.FNVideoView;
import com.zenlavik.media.player.video.OnFNVideoViewListener;

/**
 * 360 video view: FNVideoView's playback, with the VR library that keeps its projection, display
 * and interactive modes and receives its touches.
 */
public class FN360PlayerView extends FNVideoView {
    private final MDVRLibrary vrLibrary = new MDVRLibrary();

    public FN360PlayerView(Context context, int rtspMode) {
        // Never live, so seek() works and no MJPEG reader is ever started.
        super(context, false);
        setRtspMode(rtspMode);
    }

    /** The RTMP link is for a stream sender that this view does not have. */
    public FN360PlayerView(Context context, int rtspMode, String rtmpLink) {
        this(context, rtspMode);
    }

    public void setOnFN360PlayerListener(final OnFN360PlayerListener listener) {
        // Replaces any listener set before, and forwards each callback one to one.
        setOnFNVideoViewListener(new OnFNVideoViewListener() {
            public void onReady(FNVideoView view) { listener.onReady(); }
            public void onPrepared(FNVideoView view) { listener.onPrepared(); }
            public void onTimeChanged(FNVideoView view, long position, long duration) { listener.onTimeChanged(position, duration); }
            public void onStart(FNVideoView view) { listener.onStart(); }
            public void onPause(FNVideoView view) { listener.onPause(); }
            public void onStop(FNVideoView view) { listener.onStop(); }
        });
    }

    public MDVRLibrary getVRLibrary() {
        return vrLibrary;
    }

    /** Motion control needs a gyroscope. */
    public boolean getMotionSupport() {
        // getDefaultSensor returns null when the device has no gyroscope.
        return ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public void setVideoUri(Uri uri) {
        setVideoPath(uri.toString());
    }

    /** Draws the current frame into bitmap, scaled to its size. */
    public boolean captureFrame(Bitmap bitmap) {
        // The frame comes from a retriever at the current position, not from the surface.
        Bitmap frame = grabFrame();
        if (frame != null)
            new Canvas(bitmap).drawBitmap(frame, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        return frame != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The VR library alone decides whether the event counts as consumed.
        return vrLibrary.handleTouchEvent(event);
    }
}
