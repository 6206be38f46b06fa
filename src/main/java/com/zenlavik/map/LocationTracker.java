/*
 * Tracks compass heading from the accelerometer and magnetic field sensors. start launches a
 * background HandlerThread whose looper receives both sensor streams. onSensorChanged keeps the
 * latest reading of each sensor and, once both exist, turns them into an azimuth in degrees stored
 * in heading. Callers poll getHeading, and setDisplayRotated adds a 90 degree offset to later
 * readings. stop unregisters the listener and ends the thread, and because both methods check
 * running, repeated calls do nothing.
 */
package com.zenlavik.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class LocationTracker implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    private double heading;
    private boolean running;
    private boolean displayRotated;
    /**
     * Latest raw reading per sensor; both must be non-null before a heading is computed. stop does
     * not clear them, so after a restart the first event pairs with the last value seen before
     * stopping.
     */
    float[] accelerometerValues;
    float[] magneticValues;

    private HandlerThread sensorThread;

    public LocationTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        heading = 0;
        running = false;

        displayRotated = false;
    }

    public double getHeading() {
        return heading;
    }

    public void setDisplayRotated(boolean value) {
        displayRotated = value;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (!running) {
            sensorThread = new HandlerThread("heading sensor") {
                @Override
                protected void onLooperPrepared() {
                    // Registration waits for onLooperPrepared because the looper exists only once
                    // the thread runs; the Handler delivers sensor callbacks on this thread
                    // instead of the caller's.
                    Handler handler = new Handler(sensorThread.getLooper());
                    sensorManager.registerListener(LocationTracker.this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
                    sensorManager.registerListener(LocationTracker.this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
                }
            };
            sensorThread.start();
            running = true;
        }
    }

    public void stop() {
        if (running) {
            sensorManager.unregisterListener(this);
            sensorThread.quit();
            running = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int rotation = displayRotated ? 90 : 0;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values;
        }
        if (accelerometerValues != null && magneticValues != null) {
            float r[] = new float[9];
            float values[] = new float[3];
            // getRotationMatrix returns false when the readings cannot yield a matrix, and heading
            // then keeps its previous value. The inclination matrix is discarded.
            if (SensorManager.getRotationMatrix(r, new float[9], accelerometerValues, magneticValues)) {
                SensorManager.getOrientation(r, values);
                // azimuth in degrees, normalized to [0, 360)
                this.heading = (rotation + (values[0] * (180 / Math.PI) + 360)) % 360;
            }
        }
    }
}
