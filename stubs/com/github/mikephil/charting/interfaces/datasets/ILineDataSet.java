package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (LineDataSet is its one kind here).
 */
public interface ILineDataSet {
}
