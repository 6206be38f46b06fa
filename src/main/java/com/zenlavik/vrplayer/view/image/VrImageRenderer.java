/*
 * Holds a 360 photo as a plain ImageView bitmap, fitted and centred, while an MDVRLibrary it owns
 * receives every touch.
 */
package com.zenlavik.vrplayer.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.asha.vrlib.MDVRLibrary;

/**
 * Shows a 360 photo. The VR library keeps its projection, display and interactive modes and
 * receives its touches; the picture itself is drawn flat, fitted to the view.
 */
public class VrImageRenderer extends ImageView {
    private final MDVRLibrary vrLibrary = new MDVRLibrary();

    public VrImageRenderer(Context context) {
        super(context);
        // Scales the whole picture to fit inside the view, keeping its aspect ratio.
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public MDVRLibrary getVRLibrary() {
        return vrLibrary;
    }

    /** Motion control needs a gyroscope. */
    public boolean getMotionSupport() {
        // A null from getDefaultSensor means the device has no gyroscope.
        return ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go only to the VR library, never to ImageView's own handling.
        return vrLibrary.handleTouchEvent(event);
    }
}
