package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: how a line, its fill and its circles look.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public DashPathEffect dash;
    public int circleColor = Color.rgb(140, 234, 255), fillColor = Color.rgb(140, 234, 255);
    public float lineWidth = 1f, circleRadius = 4f;
    public boolean drawCircles = true, drawCircleHole = true, drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** enableDashedLine(lineLength, spaceLength, phase). */
    public void a(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /** setCircleColor(color). */
    public void h(int color) {
        circleColor = color;
    }

    /** setFillColor(color). */
    public void i(int color) {
        fillColor = color;
    }

    /** setLineWidth(dp). */
    public void c(float width) {
        lineWidth = width;
    }

    /** setCircleRadius(dp). */
    public void a(float radius) {
        circleRadius = radius;
    }

    /** setValueTextSize(dp). */
    public void b(float size) {
        valueTextSize = size;
    }

    /** setDrawValues(enabled). */
    public void b(boolean enabled) {
        drawValues = enabled;
    }

    /** setDrawCircles(enabled). */
    public void c(boolean enabled) {
        drawCircles = enabled;
    }

    /** setDrawCircleHole(enabled). */
    public void d(boolean enabled) {
        drawCircleHole = enabled;
    }

    /** setDrawFilled(enabled). */
    public void e(boolean enabled) {
        drawFilled = enabled;
    }

    /** isDrawCirclesEnabled(). */
    public boolean f() {
        return drawCircles;
    }
}
