package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2's ChartData: the x labels and the data sets drawn over them.
 */
public abstract class ChartData<T> {
    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** The largest value of all sets (0 with none). */
    public float getYMax() {
        // Starting at 0, so sets of only negative values give 0, where the library gives their
        // true maximum.
        float max = 0;
        for (T set : dataSets) {
            max = Math.max(max, ((DataSet<?>) set).getYMax());
        }
        return max;
    }

    /** Sets the value text size of every set. */
    public void setValueTextSize(float size) {
        for (T set : dataSets) {
            ((DataSet<?>) set).valueTextSize = size;
        }
    }

    /** The entry at the highlight's x index in its set, or null. */
    public Entry getEntryForHighlight(Highlight h) {
        if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= dataSets.size()) {
            return null;
        }
        for (Entry e : ((DataSet<?>) dataSets.get(h.getDataSetIndex())).entries) {
            if (e.getXIndex() == h.getXIndex()) {
                return e;
            }
        }
        return null;
    }
}
