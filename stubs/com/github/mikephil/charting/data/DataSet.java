package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's DataSet: a labelled list of entries in one colour, with or without
 * their values written.
 */
public abstract class DataSet<E extends Entry> {
    public final List<E> entries;
    public final String label;
    public int color = Color.rgb(140, 234, 255);
    public boolean drawValues = true;
    public float valueTextSize = 17f;

    public DataSet(List<E> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getYMax() {
        float max = 0;
        for (E e : entries) {
            max = Math.max(max, e.getVal());
        }
        return max;
    }
}
