package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart's IBarDataSet (BarDataSet is its one kind here).
 */
public interface IBarDataSet {
}
