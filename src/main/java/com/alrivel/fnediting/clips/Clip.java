/*
 * Base timeline clip that holds a start time, an end time and a layer, all zero by default, with
 * plain getters and setters. getBitmap returns null here, and subclasses override it to supply
 * their own image.
 */
package com.alrivel.fnediting.clips;

import android.graphics.Bitmap;

public class Clip {

    protected int startTime;
    protected int endTime;
    protected int layer;
    public Clip() {
        startTime = 0;
        endTime = 0;
        layer = 0;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public void  setStartTime(int value) {
        this.startTime = value;
    }

    public void setEndTime(int value) {
        this.endTime = value;
    }

    public void setLayer(int value) {
        this.layer = value;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public int getLayer() {
        return this.layer;
    }
}
