package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart 2's BarEntry: one bar's value at an x index.
 */
public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
