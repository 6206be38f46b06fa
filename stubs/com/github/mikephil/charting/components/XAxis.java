package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * Stand-in for MPAndroidChart's XAxis: labels under the plot (the stand-in draws them at the
 * bottom wherever the position points), in the given typeface, skipping as asked.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    public XAxisPosition position = XAxisPosition.TOP;
    public Typeface typeface;
    /**
     * Zero draws every label; the library skips labels on its own until a count is set.
     */
    public int labelsToSkip;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }
}
