package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart 2's Highlight: which x index of which data set is selected.
 */
public class Highlight {
    private final int xIndex, dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
