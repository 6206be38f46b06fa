package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart's AxisBase: what an axis draws (grid lines, its line, labels) and
 * how its line looks. Short names as the app calls them.
 */
public abstract class AxisBase extends ComponentBase {
    public boolean drawGridLines = true, drawAxisLine = true, drawLabels = true;
    public int axisLineColor = Color.GRAY;
    public float axisLineWidth = 1f;

    /** setDrawGridLines(enabled). */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    /** setDrawAxisLine(enabled). */
    public void b(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** setDrawLabels(enabled). */
    public void c(boolean enabled) {
        drawLabels = enabled;
    }

    /** setAxisLineColor(color). */
    public void a(int color) {
        axisLineColor = color;
    }

    /** setAxisLineWidth(dp). */
    public void a(float width) {
        axisLineWidth = width;
    }
}
