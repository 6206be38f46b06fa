/*
 * Keeps the history screen's selection in static fields, so all screen instances share one state
 * for the life of the process. The int constants are the values those fields and the speed display
 * take; the strings are only key prefixes.
 */
package com.zenlavik.fnmulticam.fragment.analysis;

/**
 * Shared selection of the tracking history screen: the period shown in the bar chart, the metric
 * that the bars measure, the speed chart's display states, and the cache key names of a day's
 * totals (stored as "<key>_<yyyy-MM-dd>" in PreferenceStore).
 */
public class AnalysisState {

    public static final int PERIOD_DAY = 0;
    public static final int PERIOD_WEEK = 1;
    public static final int PERIOD_MONTH = 2;
    public static final int PERIOD_YEAR = 3;

    public static final int INFO_TIME = 0;
    public static final int INFO_COST = 1;
    public static final int INFO_DISTANCE = 2;
    public static final int INFO_FUEL = 3;
    public static final int INFO_SPEED = 4;

    // Speed tile shown with its line chart, selected with the chart folded away, or not selected.
    public static final int SPEED_CHART_SHOWN = 0;
    public static final int SPEED_CHART_HIDDEN = 1;
    public static final int SPEED_UNSELECTED = 2;

    public static final String KEY_TIME = "time";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_RATE = "rate";
    public static final String KEY_FUEL = "fuel";
    public static final String KEY_COST = "cost";

    /**
     * These start at the day period and the time metric until other code assigns them.
     */
    public static int selectedPeriod = PERIOD_DAY;
    public static int selectedInfo = INFO_TIME;
}
