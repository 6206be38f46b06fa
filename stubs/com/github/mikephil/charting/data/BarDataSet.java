package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet: bars with a gap between them.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public float barSpace = 15f;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setBarSpacePercent(float percent) {
        barSpace = percent;
    }
}
