/*
 * Loads the stored GPS track points from the earliest recorded timestamp up to today, splits each
 * day's points into trips, and derives per-day time, distance, speed, fuel and cost, which are
 * then summed into month, year and week totals. The selected period in AnalysisState chooses which
 * totals map and ordered key list feed the bar chart, and the selected info chooses which metric
 * each bar shows. Selecting a bar, either by a tap or by the highlight that renderChart sets,
 * updates the info texts and starts a background load of the speed line chart for that period. The
 * fragment must be created through show(), because onCreate needs the context and store that
 * show() sets. The heavy loading runs on a worker thread started in onCreate, and the first bar
 * chart is drawn either by onCreateView, if loading already finished, or by a runnable that the
 * worker posts to the line chart.
 */
package com.zenlavik.fnmulticam.fragment.analysis;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.data.TrackPoint;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the bar chart's value-selected listener and the line chart's gesture
 * listener; only onValueSelected has a body, so bar selection is the only chart event that drives
 * behaviour.
 */
public class TrackingHistoryFragment extends BaseFragment implements OnChartGestureListener, OnChartValueSelectedListener {

    /**
     * Set only by show() and used in onCreate to initialise PreferenceStore, so it is null if the
     * fragment is built any other way.
     */
    private Context appContext;
    private ScrollView scrollView;
    private Typeface typeface;
    private BarChart barChart;
    private LineChart lineChart;
    private String logTag = "AnalysisFragment";
    /**
     * Number of weeks between the first record and today as computed by weeksBetween; the week
     * loops in buildWeekRanges and loadData run weekCount + 1 times so both end weeks are
     * included.
     */
    private int weekCount;
    /**
     * todayCalendar has only its hour zeroed, and startCalendar holds the earliest stored
     * timestamp; both are written by the worker thread in onCreate.
     */
    private Calendar todayCalendar, startCalendar;
    /**
     * Every point of each "yyyy-MM-dd" day as a Location, filled by loadData and handed whole to
     * the map launcher from the action bar button.
     */
    private HashMap<String, ArrayList<Location>> trackPointsByDay = new HashMap<>();
    /**
     * Totals per period: day keys are "yyyy-MM-dd", week keys are "start ~ MM-dd", month keys are
     * "yyyy-MM" and year keys are "yyyy"; renderChart looks each key up in the matching map.
     */
    private HashMap<String, TripMetrics> dayStats = new HashMap<>();
    private HashMap<String, TripMetrics> weekStats = new HashMap<>();
    private HashMap<String, TripMetrics> monthStats = new HashMap<>();
    private HashMap<String, TripMetrics> yearStats = new HashMap<>();

    /**
     * Period keys ordered from oldest to newest; a key's position in its list is the bar's x
     * index, so getLabelAt and the stored indices depend on this order.
     */
    private ArrayList<String> dayKeys = new ArrayList<>();
    /**
     * Built by buildWeekRanges, while weekStats keys are built separately in loadData; both use
     * the same formats so a label can be found in the map.
     */
    private ArrayList<String> weekKeys = new ArrayList<>();
    private ArrayList<String> monthKeys = new ArrayList<>();
    private ArrayList<String> yearKeys = new ArrayList<>();

    /**
     * selectedName is set only when a bar is selected in day mode and is passed along to the map
     * launcher.
     */
    private String trackName, selectedName;
    private CameraDevice dataSource;

    private ScreenScaler screenScaler;

    private RelativeLayout dayTab, weekTab, monthTab, yearTab, timeInfoLayout, costInfoLayout, distanceInfoLayout, fuelInfoLayout, speedInfoLayout, speedChartLayout;

    private TextView dayText, weekText, monthText, yearText, speedTitleText, timeTitleText, costTitleText, distanceTitleText, fuelTitleText,
            speedInfoText, timeValueText, costValueText, distanceValueText, fuelValueText, dateMessageText, maxSpeedText;

    private ImageView dayIcon, weekIcon, monthIcon, yearIcon;
    private final int dayCapacity = 60;
    private final int weekCapacity = 60;
    /**
     * Bar index last selected in each period, so switching back to a period re-highlights the same
     * bar; loadData sets each one to the newest key.
     */
    private int dayIndex = 0, weekIndex = 0, monthIndex = 0, yearIndex = 0;

    private LocationStore locationStore;
    private ProgressBar progressBar;
    /**
     * isLoading is true while a speed chart worker runs and lets its point loop stop early;
     * isReady becomes true once onCreate's worker has filled the maps.
     */
    private boolean isLoading = false, isReady = false;
    /**
     * Incremented by each loadSpeedChart call; a finished worker compares its own number with this
     * value and drops its result if a newer request has started since.
     */
    private int speedChartRequest = 0;

    private int columnCount = 1;

    /**
     * Picks the bar height from a totals object according to AnalysisState.selectedInfo, and
     * returns 0 when no info matches.
     */
    private double metricValue(TripMetrics stat) {
        double value = 0;

        float Avg_t = stat.getTime();
        double speed_t = stat.getSpeed();
        double dis_t = stat.getDistance();
        double fuel_t = stat.getFuel();
        double cost_t = stat.getCost();
        if (AnalysisState.selectedInfo == AnalysisState.INFO_TIME) {
            value = Avg_t;
        }else if (AnalysisState.selectedInfo == AnalysisState.INFO_COST) {
            value = cost_t;
        }else if (AnalysisState.selectedInfo == AnalysisState.INFO_DISTANCE) {
            value = dis_t;
        }else if (AnalysisState.selectedInfo == AnalysisState.INFO_FUEL) {
            value = fuel_t;
        }else if (AnalysisState.selectedInfo == AnalysisState.INFO_SPEED) {
            // Only day totals hold a directly usable speed; week, month and year totals hold sums
            // of daily speeds, so their average is rebuilt from distance over hours, e.g. 30 km
            // over 5400 s is 30 / 1.5 = 20 km/h.
            if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
                value = speed_t;
            }else{
                value = dis_t / (Avg_t / 3600);
            }
        }

        return value;
    }

    /**
     * Gives the speed for sub-slot i of a week, month or year label, used as one point of the
     * speed line chart; slots with no stored totals give 0.
     */
    private float getValueAt(String date, int i) {
        float value = 0;

        TripMetrics stat = null;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            // Week labels are "start ~ end", and only the start part holds a full date; slot i is
            // that start date moved forward by i days and looked up in dayStats.
            String[] arraySplit = date.split(" ~ ");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            try {
                // If parsing fails the calendar keeps the current time, so the lookup below uses a
                // date counted from now.
                cal.setTime(sdf.parse(arraySplit[0]));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.add(Calendar.DATE, i);

            date = formatDate(cal.getTime().getTime(), sdf);
            stat = dayStats.get(date);
        }else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            // Month slot i becomes a zero-padded day, e.g. i = 5 turns "yyyy-MM" into
            // "yyyy-MM-05", which matches the dayStats key format.
            date = date+"-"+String.format("%02d", i);
            stat = dayStats.get(date);
        }else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            // Year slot i becomes a zero-padded month such as "yyyy-03", which matches the
            // monthStats key format.
            date = date+"-"+String.format("%02d", i);
            stat = monthStats.get(date);
        }

        if (stat != null) {

            float Avg_t = 0;
            double speed_t = 0;
            double dis_t = 0;


            // Monthly totals hold summed daily speeds, so the year view divides distance by hours
            // instead of reading getSpeed.
            if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
                dis_t = stat.getDistance();
                Avg_t = stat.getTime();

                value += (float) (dis_t/(Avg_t/3600));
            }else {
                speed_t = stat.getSpeed();
                value += (float) speed_t;
            }
        }

        // A slot with zero distance and zero time yields 0 / 0 = NaN, which is plotted as 0.
        return Float.isNaN(value) ? 0 : value;
    }


    /**
     * Whole days between two "yyyy-MM-dd" dates, rounding the difference to the nearest multiple
     * of 86,400,000 ms, so a daylight-saving shift of an hour does not change the count.
     */
    private int daysBetween(String beforeDate, String afterDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // parseDateMillis returns 0 for an unparsable date, which would count days from the epoch.
        long tsb = parseDateMillis(beforeDate, format);
        long tsa = parseDateMillis(afterDate, format);
        return (int) Math.round((tsa - tsb) / (24.0 * 60 * 60 * 1000));
    }

    /**
     * This is the number of whole weeks between the weeks that hold the two dates, each taken from
     * day 1 of its week. The method is only used for the week count.
     */
    private int weeksBetween(Calendar calBegin, Calendar calEnd) {
        int days = 0;

        Calendar begin = (Calendar) calBegin.clone();
        Calendar end = (Calendar) calEnd.clone();
        // Day number 1 is Calendar.SUNDAY; both clones move to that day inside their own week as
        // the calendar's locale defines it, e.g. a Wednesday and the Thursday nine days later
        // become two Sundays 7 days apart, giving 1.
        begin.set(Calendar.DAY_OF_WEEK, 1);
        end.set(Calendar.DAY_OF_WEEK, 1);
        // Rounding absorbs an hour gained or lost to daylight saving between the two Sundays.
        days += (int) Math.round((end.getTimeInMillis() - begin.getTimeInMillis()) / (7 * 24.0 * 60 * 60 * 1000));

        return days;
    }

    /**
     * Month difference including whole years, with Calendar.MONTH being 0-based: from November
     * (10) to the next February (1) with years = 1 gives 1 + 12 - 10 = 3.
     */
    private int monthsBetween(Calendar calBegin, Calendar calEnd, int years) {
        return calEnd.get(Calendar.MONTH) + (12 * years) - calBegin.get(Calendar.MONTH);
    }

    /**
     * Builds the limit line labels in the unit of the selected info; time values are cut to whole
     * seconds before formatting, and an unmatched info gives an empty string.
     */
    private String formatMetric(float value) {
        String text = "";
        if (AnalysisState.selectedInfo == AnalysisState.INFO_TIME) {
            text = formatDuration((int) value);
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_COST) {
            text = "$ " + String.format("%.2f", value);
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_DISTANCE) {
            text = String.format("%.2f", value) + " km";
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_FUEL) {
            text = String.format("%.2f", value) + " L";
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_SPEED) {
            text = String.format("%.2f", value) + " km/h";
        }
        return text;
    }

    /**
     * Formats an instant as a day key in the default locale, the same format used for dayKeys and
     * dayStats.
     */
    private String formatDay(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new java.util.Date(millis));
    }

    private String formatDate(long millis, SimpleDateFormat sdf) {
        return sdf.format(new java.util.Date(millis));
    }

    // Returns the start value followed by "count" further values, each one "field" unit later.
    private ArrayList<String> buildDateRange(String start, int count, int field, SimpleDateFormat sdf) {
        ArrayList<String> range = new ArrayList<>();
        range.add(start);
        Calendar cal = Calendar.getInstance();
        try {
            // On a parse failure the calendar keeps the current time, so every value after the
            // first is counted from now.
            cal.setTime(sdf.parse(start));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // With count 0 the list holds only the start value, e.g. a first record in the current
        // year gives a single year key.
        if (count != 0) {
            for (int i = 1; i <= count; i++) {
                cal.add(field, 1);
                range.add(sdf.format(cal.getTime()));
            }
        }
        return range;
    }

    /**
     * Builds weekRanges with weeksBetween + 1 labels, each "start ~ end" with the start formatted
     * by startSdf and the end as "MM-dd" six days later.
     */
    private ArrayList<String> buildWeekRanges(String startDate, int weeksBetween, SimpleDateFormat parser) {
        SimpleDateFormat endSdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
        SimpleDateFormat startSdf = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());

        ArrayList<String> weekRanges = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(parser.parse(startDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        for (int i = 0; i <= weeksBetween; i++) {
            // Moves the calendar back or forward to day 1 of its week, so the first label starts
            // on that day even when the first record falls mid-week.
            cal.set(Calendar.DAY_OF_WEEK, 1);
            // Setting the calendar to its own time fixes the pending day-of-week change as a
            // concrete instant before the day arithmetic below.
            cal.setTime(cal.getTime());
            startDate = formatDate(cal.getTime().getTime(), startSdf);

            cal.add(Calendar.DATE, 6);

            String endDate = formatDate(cal.getTime().getTime(), endSdf);
            String weekRange = startDate + " ~ " +endDate;
            weekRanges.add(weekRange);

            // One more day moves from the sixth day after the start to day 1 of the next week,
            // ready for the next pass.
            cal.add(Calendar.DATE, 1);
        }

        return weekRanges;
    }

    /**
     * Each select method already styles the tiles and sets AnalysisState.selectedInfo; the
     * assignment after it repeats that value.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.analysis_info_time) {
                selectTimeInfo();
                AnalysisState.selectedInfo = AnalysisState.INFO_TIME;
            } else if (id == R.id.analysis_info_cost) {
                selectCostInfo();
                AnalysisState.selectedInfo = AnalysisState.INFO_COST;
            } else if (id == R.id.analysis_info_distance) {
                selectDistanceInfo();
                AnalysisState.selectedInfo = AnalysisState.INFO_DISTANCE;
            } else if (id == R.id.analysis_info_fuel) {
                selectFuelInfo();
                AnalysisState.selectedInfo = AnalysisState.INFO_FUEL;
            } else if (id == R.id.analysis_info_speed) {
                selectSpeedInfo();
                AnalysisState.selectedInfo = AnalysisState.INFO_SPEED;
            }
            // false keeps the speed panel state chosen by the select method; redrawing
            // re-highlights the stored bar, which refreshes the info texts and the speed chart.
            refreshChart(false);
            // Posting delays the scroll until the queued layout changes have run, so the scroll
            // reaches the newly sized bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    };

    /**
     * Creates the fragment and sets its context, device, name and location store directly; these
     * fields must be set before onCreate runs, which reads the store and context.
     */
    public static void show(Context context, Application application, String name, CameraDevice device, boolean addToBackStack) {
        TrackingHistoryFragment f = new TrackingHistoryFragment();
        f.appContext = context;
        f.dataSource = device;
        f.trackName = name;
        f.locationStore = LocationStore.getInstance(application);

        FNFragmentManager.showFragment(f, addToBackStack);
    }

    /**
     * Fills the five info texts from the totals of the selected period keyed by period; the map
     * entry must exist, as the stat is used without a null check.
     */
    private void updateInfo(String period) {
        float time = 0;
        float distance = 0;
        float cost = 0;
        float fuel = 0;
        float speed = 0;

        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            TripMetrics stat = weekStats.get(period);
            time += stat.getTime();
            // Week, month and year speeds are rebuilt as distance over hours, e.g. 45 km over 7200
            // s is 45 / 2 = 22.5 km/h; only the day branch reads the stored speed.
            speed += stat.getDistance() / (time / 3600);
            distance += stat.getDistance();
            fuel += stat.getFuel();
            cost += stat.getCost();
        }else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            TripMetrics stat = monthStats.get(period);
            time += stat.getTime();
            distance += stat.getDistance();
            fuel += stat.getFuel();
            cost += stat.getCost();
            speed += distance / (time / 3600);
        }else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            TripMetrics stat = yearStats.get(period);
            time += stat.getTime();
            distance += stat.getDistance();
            speed += stat.getDistance() / (time / 3600);
            fuel += stat.getFuel();
            cost += stat.getCost();
        }else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            TripMetrics stat = dayStats.get(period);

            time += stat.getTime();
            speed += stat.getSpeed();
            distance += stat.getDistance();
            fuel += stat.getFuel();
            cost += stat.getCost();
        }

        // Each text falls back to a zero string when its checked value is NaN, as when a period
        // has zero time and zero distance so distance / (0 / 3600) is 0 / 0.
        if (!Float.isNaN(time))
            timeValueText.setText(formatDuration((int) time));
        else
            timeValueText.setText("0 hr 0 min 0 sec");

        if (!Float.isNaN(cost))
            costValueText.setText("$ " + String.format("%.2f", cost));
        else
            costValueText.setText("$ 0");

        if (!Float.isNaN(distance))
            distanceValueText.setText(String.format("%.2f", distance) + " km");
        else
            distanceValueText.setText("0 km");


        if (!Float.isNaN(distance))
            fuelValueText.setText(String.format("%.2f", fuel) + " L");
        else
            fuelValueText.setText("0 L");


        if (!Float.isNaN(speed/time))
            speedInfoText.setText(String.format("%.2f", speed) + " km/h");
        else
            speedInfoText.setText("0 km/h");
    }

    /**
     * Redraws the bar chart for one period; an empty map leaves the chart untouched, so nothing is
     * drawn until loadData has produced totals.
     */
    private void renderChart(HashMap<String, TripMetrics> periodMap, ArrayList<String> labels) {
        if (periodMap.size() != 0) {
            barChart.fitScreen();
            barChart.clear();

            ArrayList<String> xValues = new ArrayList<>();
            ArrayList<BarEntry> yValues = new ArrayList<>();

            float maxValue = 0;
            int i = 0;
            // i and ii advance together; i becomes the bar's x index, so bar positions follow the
            // order of the key list.
            for (int ii = 0; ii < labels.size(); i++, ii++) {
                String period = labels.get(ii);

                // Month and year keys are short enough to show whole, while day and week keys drop
                // their year prefix.
                if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR || AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
                    xValues.add(period);
                } else {
                    // The first 5 characters ("yyyy-") are dropped, which leaves "MM-dd" for day keys and
                    // the part after the year prefix for week keys.
                    xValues.add(labels.get(ii).substring(5));
                }
                TripMetrics result = periodMap.get(period);
                float value = (float) metricValue(result);
                yValues.add(new BarEntry(value, i));
                // maxValue starts at 0, so the two limit lines sit at the largest bar and at half
                // of it, never below zero.
                if (value >= maxValue)
                    maxValue = value;
            }

            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTypeface(typeface);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(true);
            xAxis.setAxisLineColor(getResources().getColor(R.color.main_bg_level1));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelsToSkip(0);
            xAxis.setAxisLineWidth(2f);

            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.removeAllLimitLines();
            // Limit lines are rebuilt on every redraw, so old ones are removed first or lines from
            // the previous period or metric would remain.
            leftAxis.addLimitLine(createLimitLine(maxValue));
            leftAxis.addLimitLine(createHalfLimitLine(maxValue));
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawZeroLine(false);
            leftAxis.setDrawAxisLine(true);
            leftAxis.setDrawGridLines(true);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setAxisMinValue(0f);

            barChart.getAxisRight().setEnabled(false);
            barChart.getLegend().setEnabled(false);

            BarDataSet set;
            set = new BarDataSet(yValues, "");
            set.setColor(getResources().getColor(R.color.file_list_item_bg_selected));
            set.setDrawValues(false);
            set.setBarSpacePercent(1f);


            ArrayList<IBarDataSet> dataset = new ArrayList<>();
            dataset.add(set);

            BarData data = new BarData(xValues, dataset);
            data.setValueTextSize(10f);

            barChart.setData(data);

            // Passing true makes the chart call onValueSelected for the stored index, which
            // updates the info texts and starts the speed chart load for that bar.
            int current = getCurrentIndex();
            Highlight cc = new Highlight(current, 0);
            barChart.highlightValue(cc, true);
            // Setting the same minimum and maximum fixes how many bars fit on screen: 7 for days,
            // 4 for weeks and 5 otherwise.
            barChart.setVisibleXRangeMaximum(getVisibleRange());
            barChart.setVisibleXRangeMinimum(getVisibleRange());
            // Scrolls so the highlighted bar, the newest one after loadData, is in view.
            barChart.moveViewTo(current, 0f, YAxis.AxisDependency.LEFT);
            barChart.setViewPortOffsets(0f, 0f, 0f, 0f);
            barChart.invalidate();
            lineChart.fitScreen();
        }
    }

    /**
     * Redraws the bar chart with the map and key list of the selected period; updateNeeded true
     * also collapses the speed panel and clears its tile styling.
     */
    private void refreshChart(boolean updateNeeded) {

        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            if (updateNeeded)
                applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
            renderChart(dayStats, dayKeys);
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            if (updateNeeded)
                applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
            renderChart(weekStats, weekKeys);
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            if (updateNeeded)
                applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
            renderChart(monthStats, monthKeys);
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            if (updateNeeded)
                applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
            renderChart(yearStats, yearKeys);
        }
    }

    /**
     * Sums the gaps between consecutive points, which comes to the last time minus the first for
     * points in time order; e.g. times 0, 1500 and 4200 ms sum to 4200 ms and give 4 s.
     */
    private double getTripDuration(ArrayList<Location> locations) {
        double time = 0;

        if (locations != null && locations.size() != 0) {
            int next = 1;
            int timeInt = 0;
            for (int i = 0; i < locations.size() - 1; i++, next++) {
                double timeMiliDiff = locations.get(next).getTime() - locations.get(i).getTime();
                // The running total is kept in an int of milliseconds, which holds up to about
                // 24.8 days.
                timeInt = (int) (timeMiliDiff + timeInt);
            }
            // Integer division cuts to whole seconds before the value becomes a double.
            time = timeInt / 1000;
        }
        return time;
    }

    /**
     * Gives the exclusive end of the slot loop in loadSpeedChart, used together with
     * getLabelOffset: weeks run 0 to 6, months 1 to the last day, years 1 to 12.
     */
    private int getPeriodLength(String date) {
        int size = 0;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            size = 7;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            Calendar mycal;
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            mycal = Calendar.getInstance();
            try {
                mycal.setTime(date_format.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Month slots start at 1, so the end is one past the number of days, e.g. a 30-day
            // month gives 31 and slots 1 to 30.
            size = daysInMonth + 1;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            size = 13;
        }
        return size;
    }

    /**
     * Difference of calendar year fields only, so December to the next January already counts as
     * 1.
     */
    private int yearsBetween(Calendar calBegin, Calendar calEnd) {
        return calEnd.get(Calendar.YEAR) - calBegin.get(Calendar.YEAR);
    }

    /**
     * Draws the full-height limit line at the largest bar, labelled with that value in the
     * selected unit.
     */
    private LimitLine createLimitLine(float value) {
        LimitLine limitLine = new LimitLine(value, formatMetric(value));
        limitLine.setLineWidth(2f);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        limitLine.setTextSize(10f);
        return limitLine;
    }

    /**
     * Splits seconds into hours, minutes and seconds, e.g. 3725 gives 1 hr, (3725 - 3600) / 60 = 2
     * min and 3725 - 3600 - 120 = 5 sec.
     */
    private String formatDuration(int seconds) {
        int hours = seconds / 60 / 60;
        int minutes = (seconds - hoursToSeconds(hours)) / 60;
        return hours + " hr " + minutes + " min " + (seconds - (hoursToSeconds(hours) + minutesToSeconds(minutes))) + " sec";
    }

    private String formatMonth(long millis) {
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(new java.util.Date(millis));
    }

    /**
     * Makes the x label of slot i in the speed line chart from a period key; only the week, month
     * and year branches are reached from loadSpeedChart.
     */
    private String formatLabel(String period, int i) {
        String name = "";
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            name = String.format("%02d", i) + ":00";
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            String[] arraySplit = period.split(" ~ ");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(arraySplit[0]));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Week slot i is the label's start date plus i days, shown as a short month name and
            // day in the default locale.
            cal.add(Calendar.DATE, i);
            name = formatDate(cal.getTime().getTime(), new SimpleDateFormat("MMM-dd", Locale.getDefault()));
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            Date mdate = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyy-MM-dd");
            try {
                // The day number is appended without padding, e.g. "-5"; the parser reads one or
                // two digit days alike.
                mdate = sdf.parse(period+"-"+i);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM-dd");
            name = String.valueOf(sdf2.format(mdate));
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            Date mdate = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyy-MM");
            try {
                // Year slot i is parsed as month i of that year and shown only as its short month
                // name.
                mdate = sdf.parse(period+"-"+i);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM");
            name = String.valueOf(sdf2.format(mdate));
        }
        return name;
    }

    /**
     * Integrates speed over time instead of measuring between coordinates: each pair of points
     * adds the mean of their two speeds in km/h times the elapsed hours; fewer than two points
     * give 0.
     */
    private double computeDistance(ArrayList<Location> points) {
        double distance = 0;
        int next = 1;
        for (int i = 0; i < points.size() - 1; i++, next++) {
            Location mapPoint1 = points.get(i);
            Location mapPoint2 = points.get(next);
            // Location speeds are in metres per second, and multiplying by 3.6 gives km/h.
            float speed1 = mapPoint1.getSpeed() * 3.6f;
            float speed2 = mapPoint2.getSpeed() * 3.6f;
            double time1 = mapPoint1.getTime();
            double time2 = mapPoint2.getTime();
            // Milliseconds divided by 3,600,000 give hours, e.g. 36 and 72 km/h over 60,000 ms
            // give 54 × 60000 / 3600000 = 0.9 km.
            double distancePart = (time2 - time1) * ((speed1 + speed2) / 2 / 3600000f);
            distance += distancePart;
        }
        return distance;
    }

    private int hoursToSeconds(int hours) {
        return hours * 60 * 60;
    }

    /**
     * Draws a thinner limit line at half of the largest bar, labelled with that halved value.
     */
    private LimitLine createHalfLimitLine(float value) {
        float adjustedValue = value / 2;
        LimitLine limitLine = new LimitLine(adjustedValue, formatMetric(adjustedValue));
        limitLine.setLineWidth(1f);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        limitLine.setTextSize(10f);
        return limitLine;
    }

    private String formatYear(long millis) {
        return new SimpleDateFormat("yyyy", Locale.getDefault()).format(new java.util.Date(millis));
    }

    /**
     * Resets the selection to day and time, then, when the store holds any point, loads everything
     * on a worker thread behind a progress dialog; with no stored points the maps stay empty and
     * the chart is never drawn.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views inflated later are scaled against a 1080 × 1920 reference size.
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        AnalysisState.selectedPeriod = AnalysisState.PERIOD_DAY;
        AnalysisState.selectedInfo = AnalysisState.INFO_TIME;

        // appContext comes from show(), so this must run after show() has set it.
        PreferenceStore.init(appContext);

        final long start = locationStore.getEarliestTimestamp();
        if (start != 0) {
            ProgressDialog2.show(getActivity(), getString(R.string.dialog_title), getString(R.string.dialog_message));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    todayCalendar = Calendar.getInstance();
                    // Only the hour is zeroed, but the value is only ever formatted as a date, so
                    // the leftover minutes do not change any key.
                    todayCalendar.set(Calendar.HOUR_OF_DAY, 0);

                    startCalendar = Calendar.getInstance();
                    startCalendar.setTime(new Date(start));


                    // dayKeys gets days + 1 entries, from the first recorded day through today.
                    int days = daysBetween(formatDay(start), formatDay(todayCalendar.getTime().getTime()));
                    int years = yearsBetween(startCalendar, todayCalendar);
                    // The result already includes 12 months per year, so it is the total month
                    // count from the first month to the current one.
                    int monthsAfterYears = monthsBetween(startCalendar, todayCalendar, years);
                    weekCount = weeksBetween(startCalendar, todayCalendar);
                    dayKeys = buildDateRange(formatDay(start), days, Calendar.DATE, new SimpleDateFormat("yyyy-MM-dd"));
                    monthKeys = buildDateRange(formatMonth(start), monthsAfterYears, Calendar.MONTH, new SimpleDateFormat("yyyy-MM"));
                    weekKeys = buildWeekRanges(formatDay(start), weekCount, new SimpleDateFormat("yyyy-MM-dd"));
                    yearKeys = buildDateRange(formatYear(start), years, Calendar.YEAR, new SimpleDateFormat("yyyy"));

                    if (dayKeys.size() != 0) {
                        loadData();
                    }
                    ProgressDialog2.dismiss();

                    // Set before posting so an onCreateView that runs after this point renders the
                    // chart itself instead of waiting for the post.
                    isReady = true;
                    // lineChart is null if onCreateView has not run yet; in that case the isReady
                    // check in onCreateView does the first render.
                    if (lineChart != null) {
                        lineChart.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dayKeys.size() != 0) {
                                    renderChart(getCurrentMap(), getCurrentLabels());
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Fills dayStats for every day key, then derives month, year and week totals from dayStats, so
     * the day loop must finish first; ends by selecting the newest key of each period.
     */
    private void loadData() {
        String todayDate = formatDay(todayCalendar.getTime().getTime());

        //day stats
        if (dayKeys.size() != 0) {
            for (String date : dayKeys) {
                ArrayList<Location> locations = new ArrayList<>();
                long millisDate1 = parseDateMillis(date, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                // Each day's query spans 00:00:00 to 23:59:59 of that day in the default time
                // zone.
                long millisDate2 = parseDateMillis(date + " 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
                ArrayList<TrackPoint> points = locationStore.queryPoints(millisDate1, millisDate2, false);
                //connect trackpoint and Location
                ArrayList<Location> pointslocation = toLocations(points);
                trackPointsByDay.put(date, pointslocation);

                // splitTrips returns null for a day with fewer than two points, which both
                // branches treat as zero time and distance.
                ArrayList<ArrayList<Location>> legs = splitTrips(toLocations(points), true);

                //day time
                float time = 0;
                double distance = 0;
                double cost = 0;
                double fuel = 0;
                double rate = 0;
                // Fuel is distance divided by 6 and cost is fuel times 25.2, e.g. 12 km gives 2 L
                // and 50.4.
                double denominator = 6;
                double price = 25.2f;

                // Today's totals are computed on every load and never written to PreferenceStore,
                // so points added later in the day show up on the next load.
                if (date.equals(todayDate)) { //today's Track doesn't use Preference
                    if (legs != null) {
                        for (int legInd = 0; legInd < legs.size(); legInd++) {
                            time += getTripDuration(legs.get(legInd));
                            distance += computeDistance(legs.get(legInd));
                        }
                    }
                    fuel = distance / denominator;
                    cost = fuel * price;
                    // Distance per second times 3600 gives km/h, e.g. 15 km over 1800 s gives 30
                    // km/h.
                    TripMetrics metrics = new TripMetrics(time, distance, 3600.0 * distance / time, fuel, cost);

                    dayStats.put(date, metrics);
                } else {// not today
                    // Past days are cached under the key prefix, an underscore and the date, with
                    // the text "false" marking a missing entry; once saved, a day's value is read
                    // back instead of recomputed.
                    String dayTimeString = PreferenceStore.get(AnalysisState.KEY_TIME+"_"+date, "false");
                    if (dayTimeString.equals("false")) {
                        if (legs != null && legs.size() != 0) {
                            time = 0;
                            for (int legInd = 0; legInd < legs.size(); legInd++) {
                                time += getTripDuration(legs.get(legInd));
                            }
                        } else {
                            time = 0;
                        }
                        PreferenceStore.save(AnalysisState.KEY_TIME+"_"+date, String.valueOf(time));
                    } else {
                        // Values are saved as text and read back with Float.parseFloat, so a
                        // cached value returns with float precision.
                        time = Float.parseFloat(dayTimeString);
                    }

                    //distance, cached in preferences
                    String distanceString = PreferenceStore.get(AnalysisState.KEY_DISTANCE+"_"+date, "false");
                    if (distanceString.equals("false")) {
                        if (legs != null && legs.size() != 0) {
                            distance = 0;
                            for (int legInd = 0; legInd < legs.size(); legInd++) {
                                distance += computeDistance(legs.get(legInd));
                            }
                        } else {
                            distance = 0;
                        }
                        PreferenceStore.save(AnalysisState.KEY_DISTANCE+"_"+date, String.valueOf(distance));
                    } else {
                        distance = Float.parseFloat(distanceString);
                    }

                    //distance / 3600 * time, decides whether a cost is computed
                    String rateString = PreferenceStore.get(AnalysisState.KEY_RATE+"_"+date, "false");
                    if (rateString.equals("false")) {
                        if (distance > 0) {
                            // Only the sign of this rate is used below: it is positive when
                            // distance and time are both positive, e.g. 10 km over 600 s gives 10
                            // / 3600 × 600 ≈ 1.67.
                            rate = distance / 3600 * time;
                        } else {
                            rate = 0;
                        }
                        PreferenceStore.save(AnalysisState.KEY_RATE+"_"+date, String.valueOf(rate));
                    } else {
                        rate = Float.parseFloat(rateString);
                    }

                    //save fuel
                    String fuelPerString = PreferenceStore.get(AnalysisState.KEY_FUEL+"_"+date, "false");

                    if (fuelPerString.equals("false")) {
                        if (distance > 0) {
                            fuel = distance / denominator;
                        } else {
                            fuel = 0;
                        }
                        PreferenceStore.save(AnalysisState.KEY_FUEL+"_"+date, String.valueOf(fuel));
                    } else {
                        fuel = Float.parseFloat(fuelPerString);
                    }

                    //save cost
                    String costString = PreferenceStore.get(AnalysisState.KEY_COST+"_"+date, "false");

                    if (costString.equals("false")) {

                        // Past days get a cost only when the rate is positive, while today's
                        // branch applies no such check.
                        if (rate > 0) {
                            cost = fuel * price;
                        } else {
                            cost = 0;
                        }
                        PreferenceStore.save(AnalysisState.KEY_COST+"_"+date, String.valueOf(cost));
                    } else {
                        cost = Float.parseFloat(costString);
                    }
                    TripMetrics metrics = new TripMetrics(time, distance, 3600.0 * distance / time, fuel, cost);
                    dayStats.put(date, metrics);
                }
            }
        }


        // day stat ends
        // month stats begins

        if (monthKeys.size() != 0) {
            // Each month sums every day whose key starts with its "yyyy-MM" text, scanning all of
            // dayStats once per month.
            for (String month : monthKeys) {
                float data_time = 0;
                double data_speed = 0;
                double data_distance = 0;
                double data_fuel = 0;
                double data_cost = 0;

                Iterator iterator = dayStats.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iterator.next();
                    String key = pairs.getKey().toString();
                    TripMetrics metrics = (TripMetrics) pairs.getValue();
                    if (key.startsWith(month)) {
                        data_time += (metrics.getTime());
                        // Daily speeds are added, not averaged, so a month's speed field is a sum;
                        // readers rebuild the average from distance and time.
                        data_speed += (metrics.getSpeed());
                        data_distance +=(metrics.getDistance());
                        data_fuel +=(metrics.getFuel());
                        data_cost +=(metrics.getCost());
                    }
                }
                TripMetrics metricsMonth = new TripMetrics(data_time, data_distance, data_speed, data_fuel, data_cost);
                monthStats.put(month, metricsMonth);
            }
        }

        // month stats ends
        // year stats begins

        if (yearKeys.size() != 0) {
            // Each year sums the months whose keys start with its "yyyy" text, so monthStats must
            // be complete before this loop.
            for (String year : yearKeys) {
                float data_time = 0;
                double data_speed = 0;
                double data_distance = 0;
                double data_fuel = 0;
                double data_cost = 0;

                Iterator iterator = monthStats.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iterator.next();
                    String key = pairs.getKey().toString();
                    TripMetrics metrics = (TripMetrics) pairs.getValue();
                    if (key.startsWith(year)) {
                        data_time += (metrics.getTime());
                        data_speed += (metrics.getSpeed());
                        data_distance += (metrics.getDistance());
                        data_fuel += (metrics.getFuel());
                        data_cost += (metrics.getCost());
                    }
                }
                TripMetrics metricsYear = new TripMetrics(data_time, data_distance, data_speed, data_fuel, data_cost);

                yearStats.put(year, metricsYear);
            }
        }

        // year stats ends

        //week stats

        if (weekKeys.size() != 0) {
            // Walks week by week from the first day key, snapping to day 1 of each week, so its
            // keys come out in the same form as buildWeekRanges produces.
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dayKeys.get(0)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            for (int j = 0; j <= weekCount; j++) {
                float data_time = 0;
                double data_speed = 0;
                double data_distance = 0;
                double data_fuel = 0;
                double data_cost = 0;

                ArrayList<String> weekArray = new ArrayList<>();
                // Moves to day 1 of the current week, which for the first pass may lie before the
                // first recorded day.
                cal.set(Calendar.DAY_OF_WEEK, 1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
                String startDate = formatDate(cal.getTime().getTime(), sdf);
                for (int i = 0; i < 7; i++) {
                    cal.setTime(cal.getTime());

                    String date = formatDay(cal.getTime().getTime());
                    Iterator iterator = dayStats.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry pairs = (Map.Entry) iterator.next();
                        String key = pairs.getKey().toString();

                        TripMetrics metrics = (TripMetrics) pairs.getValue();
                        // A day key starts with the seven-day date only when the two are equal, so
                        // this adds that one day's totals.
                        if (key.startsWith(date)) {
                            data_time += (metrics.getTime());
                            data_speed += (metrics.getSpeed());
                            data_distance += (metrics.getDistance());
                            data_fuel += (metrics.getFuel());
                            data_cost += (metrics.getCost());
                        }
                    }

                    // The calendar stays on the seventh day after the last pass so the end label
                    // below shows it, and the step at the end of the outer loop then reaches the
                    // next week.
                    if(i!= 6){
                        cal.add(Calendar.DATE, 1);
                    }
                }
                String endDate = formatDate(cal.getTime().getTime(), sdf2);
                TripMetrics metricsWeek = new TripMetrics(data_time, data_distance, data_speed, data_fuel, data_cost);

                // The key must equal the matching weekKeys entry for renderChart and updateInfo to
                // find it.
                weekStats.put(startDate + " ~ " + endDate, metricsWeek);
                cal.add(Calendar.DATE, 1);
            }
        }
        // Each period starts with its newest key selected, so the first render highlights the
        // latest day, week, month or year.
        dayIndex = dayKeys.size() - 1;
        weekIndex = weekKeys.size() - 1;
        monthIndex = monthKeys.size() - 1;
        yearIndex = yearKeys.size() - 1;
    }


    /**
     * SPEED_CHART_SHOWN highlights the speed tile and shows the line chart with a one-second
     * animation; SPEED_UNSELECTED resets the tile and hides the chart; any other value keeps the
     * tile highlighted but hides the chart.
     */
    private void applyChartVisibility(int visibility) {
        if (visibility == AnalysisState.SPEED_CHART_SHOWN) {
            speedInfoLayout.setBackgroundResource(R.color.main_bg_level1);
            speedTitleText.setTextColor(getResources().getColor(R.color.white));
            speedInfoText.setTextColor(getResources().getColor(R.color.white));
            speedChartLayout.setVisibility(View.VISIBLE);
            lineChart.animateX(1000);
        } else if (visibility == AnalysisState.SPEED_UNSELECTED) {
            speedInfoLayout.setBackgroundResource(0);
            speedTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
            speedInfoText.setTextColor(getResources().getColor(R.color.black));
            speedChartLayout.setVisibility(View.GONE);
        } else {
            speedInfoLayout.setBackgroundResource(R.color.main_bg_level1);
            speedTitleText.setTextColor(getResources().getColor(R.color.white));
            speedInfoText.setTextColor(getResources().getColor(R.color.white));
            speedChartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Number of bars kept on screen by renderChart: 7 for days, 4 for weeks and 5 for any other
     * period.
     */
    private int getVisibleRange() {
        int visibleRange = 5;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {

            visibleRange = 7;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            visibleRange = 4;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {

        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
        }
        return visibleRange;
    }

    /**
     * Re-applies the tile styling for the stored info after the views are bound; for speed this
     * goes through the toggle in selectSpeedInfo.
     */
    private void refreshInfoSelection() {
        if (AnalysisState.selectedInfo == AnalysisState.INFO_SPEED) {
            selectSpeedInfo();
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_TIME) {
            selectTimeInfo();
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_FUEL) {
            selectFuelInfo();
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_COST) {
            selectCostInfo();
        } else if (AnalysisState.selectedInfo == AnalysisState.INFO_DISTANCE) {
            selectDistanceInfo();
        }
    }

    /**
     * Returns the stored bar index of the selected period, or 0 when the period matches none.
     */
    private int getCurrentIndex() {
        int current = 0;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            current = dayIndex;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            current = weekIndex;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            current = monthIndex;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            current = yearIndex;
        }
        return current;
    }

    /**
     * Returns null when the period matches none, which renderChart would not accept.
     */
    private HashMap<String, TripMetrics> getCurrentMap() {
        HashMap<String, TripMetrics> currentMap = null;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            currentMap = dayStats;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            currentMap = weekStats;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            currentMap = monthStats;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            currentMap = yearStats;
        }
        return currentMap;
    }

    private ArrayList<String> getCurrentLabels() {
        ArrayList<String> labels = null;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            labels = dayKeys;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            labels = weekKeys;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            labels = monthKeys;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            labels = yearKeys;
        }
        return labels;
    }

    /**
     * Month and year slots are numbered from 1 (day of month, month of year), day and week slots
     * from 0; getPeriodLength supplies the matching end.
     */
    private int getLabelOffset() {
        int offset = 0;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            offset = 0;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            offset = 0;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            offset = 1;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            offset = 1;
        }
        return offset;
    }

    /**
     * Splits time-ordered points into trips; with discardBadPoints a trip starts after more than
     * 10,000 ms of speeds above 2.777778 and ends after more than 120,000 ms of speeds below it,
     * and fewer than two points give null.
     */
    private ArrayList<ArrayList<Location>> splitTrips(ArrayList<Location> points, boolean discardBadPoints) {
        if (points.size() < 2)
            return null;

        ArrayList<ArrayList<Location>> legs = new ArrayList<ArrayList<Location>>();
        ArrayList<Location> pointsInLeg = new ArrayList<Location>();
        if (discardBadPoints) {
            long firstMoveTime = -1;
            long stopStartTime = -1;
            ArrayList<Location> pointsNotInLeg = new ArrayList<Location>();
            boolean isInLeg = false;
            for (int i = 0; i < points.size(); i++) {
                Location location = points.get(i);
                if (isInLeg) {
                    // Inside a trip, slow points are held back as a possible stop; a speed exactly
                    // at the threshold counts as moving here.
                    if (location.getSpeed() < 2.777778f) {
                        pointsNotInLeg.add(location);
                        if (stopStartTime == -1) {
                            stopStartTime = location.getTime();
                        } else if ((location.getTime() - stopStartTime) > 120000L) {
                            isInLeg = false;
                            pointsNotInLeg.clear();
                            stopStartTime = -1;
                            legs.add(pointsInLeg);
                            pointsInLeg = new ArrayList<Location>();
                        }
                    } else {
                        // A moving point after a short stop puts the held slow points back into
                        // the trip, so brief stops stay part of it.
                        if (pointsInLeg.size() > 0) {
                            pointsInLeg.addAll(pointsNotInLeg);
                            pointsNotInLeg.clear();
                            pointsInLeg.add(location);
                            stopStartTime = -1;
                        } else {
                            pointsInLeg.add(location);
                            stopStartTime = -1;
                        }
                    }
                } else {
                    // Outside a trip, fast points are held until the run lasts over ten seconds; a
                    // point exactly at the threshold counts as slow here and discards the run.
                    if (location.getSpeed() > 2.777778f) {
                        pointsNotInLeg.add(location);
                        if (firstMoveTime == -1) {
                            firstMoveTime = location.getTime();
                        } else if ((location.getTime() - firstMoveTime) > 10000L) {
                            isInLeg = true;
                            pointsInLeg.addAll(pointsNotInLeg);
                            pointsNotInLeg.clear();
                            firstMoveTime = -1;
                        }
                    } else {
                        // Any slow point before the run is long enough discards it, so short
                        // bursts of speed never start a trip.
                        pointsNotInLeg.clear();
                        firstMoveTime = -1;
                    }
                }
            }
            // Points still held at the end, either a stop under two minutes or a run too short to
            // start a trip, are added to the last trip or form one of their own.
            if (pointsNotInLeg.size() > 0) {
                pointsInLeg.addAll(pointsNotInLeg);
            }
            if (pointsInLeg.size() > 0) {
                legs.add(pointsInLeg);
            }
        } else {
            // Without discarding, every point becomes a single trip.
            pointsInLeg.addAll(points);
            legs.add(pointsInLeg);
        }
        return legs;
    }


    /**
     * Builds the screen, locks it to portrait and binds all views; when the worker in onCreate has
     * already finished, the chart is drawn here, otherwise the worker's post draws it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_analysis, container, false);
        screenScaler.scaleView(rootView);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setCoverMode(false);
        getActionBar().show();
        getActionBar().setTitle("Tracking History");
        getActionBar().setRightIcon1(R.drawable.analysis_btn_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trackPointsByDay is filled only by loadData, so the map button shows the no-data
                // dialog until loading has finished or when nothing was stored.
                if (trackPointsByDay.size() != 0) {
                    MapLauncher.open(false, getContext(), trackPointsByDay, dataSource, trackName, selectedName);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Warning")
                            .setMessage("No Data")
                            .setPositiveButton("Cancel", null)
                            .show();
                }

            }
        });
        dayTab = rootView.findViewById(R.id.analysis_top_bar_day);
        dayTab.setOnClickListener(periodClickListener);
        weekTab = rootView.findViewById(R.id.analysis_top_bar_week);
        weekTab.setOnClickListener(periodClickListener);
        monthTab = rootView.findViewById(R.id.analysis_top_bar_month);
        monthTab.setOnClickListener(periodClickListener);
        yearTab = rootView.findViewById(R.id.analysis_top_bar_year);
        yearTab.setOnClickListener(periodClickListener);
        speedChartLayout = rootView.findViewById(R.id.analysis_speed_line_chart);
        speedTitleText = rootView.findViewById(R.id.analysis_txt_title_speed);
        speedInfoText = rootView.findViewById(R.id.analysis_txt_info_speed);
        timeInfoLayout = rootView.findViewById(R.id.analysis_info_time);
        timeInfoLayout.setOnClickListener(infoClickListener);
        costInfoLayout = rootView.findViewById(R.id.analysis_info_cost);
        costInfoLayout.setOnClickListener(infoClickListener);
        distanceInfoLayout = rootView.findViewById(R.id.analysis_info_distance);
        distanceInfoLayout.setOnClickListener(infoClickListener);
        fuelInfoLayout = rootView.findViewById(R.id.analysis_info_fuel);
        fuelInfoLayout.setOnClickListener(infoClickListener);
        speedInfoLayout = rootView.findViewById(R.id.analysis_info_speed);
        speedInfoLayout.setOnClickListener(infoClickListener);
        timeTitleText = rootView.findViewById(R.id.analysis_txt_title_time);
        costTitleText = rootView.findViewById(R.id.analysis_txt_title_cost);
        distanceTitleText = rootView.findViewById(R.id.analysis_txt_title_distance);
        fuelTitleText = rootView.findViewById(R.id.analysis_txt_title_fuel);
        timeValueText = rootView.findViewById(R.id.analysis_txt_time);
        costValueText = rootView.findViewById(R.id.analysis_txt_cost);
        distanceValueText = rootView.findViewById(R.id.analysis_txt_distance);
        fuelValueText = rootView.findViewById(R.id.analysis_txt_fuel);
        maxSpeedText= rootView.findViewById(R.id.analysis_max_speed);
        dayText = rootView.findViewById(R.id.analysis_txt_day);
        weekText = rootView.findViewById(R.id.analysis_txt_week);
        monthText = rootView.findViewById(R.id.analysis_txt_month);
        yearText = rootView.findViewById(R.id.analysis_txt_year);
        dateMessageText = rootView.findViewById(R.id.msg_date);
        dayIcon = rootView.findViewById(R.id.analysis_img_day);
        weekIcon = rootView.findViewById(R.id.analysis_img_week);
        monthIcon = rootView.findViewById(R.id.analysis_img_month);
        yearIcon = rootView.findViewById(R.id.analysis_img_year);

        // Needs the tab texts and icons bound above, since it restyles them from the stored
        // period.
        refreshPeriodSelection();
        scrollView = rootView.findViewById(R.id.analysis_scrollview);
        barChart = rootView.findViewById(R.id.tracking_bar_chart);
        barChart.setOnChartValueSelectedListener(this);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.setDescription("");
        barChart.setPinchZoom(false);
        barChart.setDrawGridBackground(false);
        barChart.setScaleXEnabled(false);
        barChart.setScaleYEnabled(false);
        lineChart = rootView.findViewById(R.id.line_chart);
        lineChart.setOnChartGestureListener(this);
        progressBar = rootView.findViewById(R.id.progress_line_chart);
        // Runs after lineChart is bound, because restoring the speed tile can animate the line
        // chart.
        refreshInfoSelection();

        if (isReady) {
            renderChart(getCurrentMap(), getCurrentLabels());
        }

        return rootView;
    }

    /**
     * Styles the tapped tab, stores the period and redraws with true so the speed panel collapses;
     * the redraw highlights that period's stored bar, which refreshes the info texts.
     */
    private View.OnClickListener periodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.analysis_top_bar_day) {
                selectDayTab();
                AnalysisState.selectedPeriod = AnalysisState.PERIOD_DAY;
            } else if (id == R.id.analysis_top_bar_week) {
                selectWeekTab();
                AnalysisState.selectedPeriod = AnalysisState.PERIOD_WEEK;
            } else if (id == R.id.analysis_top_bar_month) {
                selectMonthTab();
                AnalysisState.selectedPeriod = AnalysisState.PERIOD_MONTH;
            } else if (id == R.id.analysis_top_bar_year) {
                selectYearTab();
                AnalysisState.selectedPeriod = AnalysisState.PERIOD_YEAR;
            }
            refreshChart(true);
        }
    };

    /**
     * Restyles the tabs from the stored period when the view is rebuilt.
     */
    private void refreshPeriodSelection() {
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            selectDayTab();
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            selectWeekTab();
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            selectMonthTab();
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            selectYearTab();
        }

    }

    /**
     * Toggles the speed panel: if the line chart is visible it is hidden with the tile still
     * highlighted, otherwise it is shown; the other four tiles are reset to their plain colours.
     */
    private void selectSpeedInfo() {
        AnalysisState.selectedInfo = AnalysisState.INFO_SPEED;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(0);

        timeTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        timeValueText.setTextColor(getResources().getColor(R.color.black));
        costTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        costValueText.setTextColor(getResources().getColor(R.color.black));
        distanceTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        distanceValueText.setTextColor(getResources().getColor(R.color.black));
        fuelTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        fuelValueText.setTextColor(getResources().getColor(R.color.black));

        if (speedChartLayout.getVisibility() == View.VISIBLE)
            applyChartVisibility(AnalysisState.SPEED_CHART_HIDDEN);
        else
            applyChartVisibility(AnalysisState.SPEED_CHART_SHOWN);
    }

    /**
     * Each of the four non-speed selectors stores its info, highlights its own tile, resets the
     * other three and collapses the speed panel, which also resets the speed tile.
     */
    private void selectTimeInfo() {
        AnalysisState.selectedInfo = AnalysisState.INFO_TIME;
        timeInfoLayout.setBackgroundResource(R.color.main_bg_level1);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(0);

        timeTitleText.setTextColor(getResources().getColor(R.color.white));
        timeValueText.setTextColor(getResources().getColor(R.color.white));
        costTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        costValueText.setTextColor(getResources().getColor(R.color.black));
        distanceTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        distanceValueText.setTextColor(getResources().getColor(R.color.black));
        fuelTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        fuelValueText.setTextColor(getResources().getColor(R.color.black));

        applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
    }

    private void selectCostInfo() {
        AnalysisState.selectedInfo = AnalysisState.INFO_COST;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(R.color.main_bg_level1);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(0);

        timeTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        timeValueText.setTextColor(getResources().getColor(R.color.black));
        costTitleText.setTextColor(getResources().getColor(R.color.white));
        costValueText.setTextColor(getResources().getColor(R.color.white));
        distanceTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        distanceValueText.setTextColor(getResources().getColor(R.color.black));
        fuelTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        fuelValueText.setTextColor(getResources().getColor(R.color.black));

        applyChartVisibility(AnalysisState.SPEED_UNSELECTED);

    }

    private void selectDistanceInfo() {
        AnalysisState.selectedInfo = AnalysisState.INFO_DISTANCE;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(R.color.main_bg_level1);
        fuelInfoLayout.setBackgroundResource(0);

        timeTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        timeValueText.setTextColor(getResources().getColor(R.color.black));
        costTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        costValueText.setTextColor(getResources().getColor(R.color.black));
        distanceTitleText.setTextColor(getResources().getColor(R.color.white));
        distanceValueText.setTextColor(getResources().getColor(R.color.white));
        fuelTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        fuelValueText.setTextColor(getResources().getColor(R.color.black));

        applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
    }

    private void selectFuelInfo() {
        AnalysisState.selectedInfo = AnalysisState.INFO_FUEL;
        timeInfoLayout.setBackgroundResource(0);
        costInfoLayout.setBackgroundResource(0);
        distanceInfoLayout.setBackgroundResource(0);
        fuelInfoLayout.setBackgroundResource(R.color.main_bg_level1);

        timeTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        timeValueText.setTextColor(getResources().getColor(R.color.black));
        costTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        costValueText.setTextColor(getResources().getColor(R.color.black));
        distanceTitleText.setTextColor(getResources().getColor(R.color.analysis_txt_title_bg));
        distanceValueText.setTextColor(getResources().getColor(R.color.black));
        fuelTitleText.setTextColor(getResources().getColor(R.color.white));
        fuelValueText.setTextColor(getResources().getColor(R.color.white));

        applyChartVisibility(AnalysisState.SPEED_UNSELECTED);
    }

    /**
     * Each tab selector colours its own label white and gives only its icon the underline image.
     */
    private void selectDayTab() {
        dayText.setTextColor(getResources().getColor(R.color.white));
        weekText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        monthText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        yearText.setTextColor(getResources().getColor(R.color.analysis_text_bg));

        dayIcon.setImageResource(R.drawable.connection_item_bottom_bg);
        weekIcon.setImageResource(0);
        monthIcon.setImageResource(0);
        yearIcon.setImageResource(0);
    }

    private void selectWeekTab() {
        dayText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        weekText.setTextColor(getResources().getColor(R.color.white));
        monthText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        yearText.setTextColor(getResources().getColor(R.color.analysis_text_bg));

        dayIcon.setImageResource(0);
        weekIcon.setImageResource(R.drawable.connection_item_bottom_bg);
        monthIcon.setImageResource(0);
        yearIcon.setImageResource(0);
    }

    private void selectMonthTab() {
        dayText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        weekText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        monthText.setTextColor(getResources().getColor(R.color.white));
        yearText.setTextColor(getResources().getColor(R.color.analysis_text_bg));

        dayIcon.setImageResource(0);
        weekIcon.setImageResource(0);
        monthIcon.setImageResource(R.drawable.connection_item_bottom_bg);
        yearIcon.setImageResource(0);

    }

    private void selectYearTab() {
        dayText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        weekText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        monthText.setTextColor(getResources().getColor(R.color.analysis_text_bg));
        yearText.setTextColor(getResources().getColor(R.color.white));

        dayIcon.setImageResource(0);
        weekIcon.setImageResource(0);
        monthIcon.setImageResource(0);
        yearIcon.setImageResource(R.drawable.connection_item_bottom_bg);
    }

    /**
     * Returns 0, the epoch, when the text does not match the format.
     */
    public long parseDateMillis(String date, SimpleDateFormat sdf) {
        long value = 0;
        try {
            value = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartScale(MotionEvent me, float distanceX, float distanceY) {
    }

    @Override
    public void onChartFling(MotionEvent e, MotionEvent m, float velocityX, float velocityY) {
    }

    @Override
    public void onChartGestureStart(MotionEvent e, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    /**
     * Called both for a tap on a bar and for the highlight that renderChart sets, so every redraw
     * also refreshes the info texts and the speed chart.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null) {
            return;
        }


        // The bar's x index is its position in the current key list, so the key found here is also
        // the totals map key.
        String selectedTag = getLabelAt(e.getXIndex());
        if (selectedTag != null) {
            if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
                // Only a day key is kept for the map launcher; selecting in other periods leaves
                // the last day key in place.
                selectedName = selectedTag;
            }

            dateMessageText.setText(selectedTag);

            // Storing the index lets the next redraw of this period highlight the same bar.
            setSelectedIndex(e.getXIndex());
            updateInfo(selectedTag);
            loadSpeedChart(selectedTag);
        }
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartTranslate(MotionEvent m, float distanceX, float distanceY) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent e, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    /**
     * Stores the index for the selected period only; other periods keep their own indices.
     */
    private void setSelectedIndex(int index) {
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            dayIndex = index;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            weekIndex = index;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            monthIndex = index;
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            yearIndex = index;
        }
    }

    /**
     * Maps a bar index back to its key in the selected period's list, or null when the period
     * matches none.
     */
    private String getLabelAt(int index) {
        String current;
        if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {
            current = dayKeys.get(index);
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_WEEK) {
            current = weekKeys.get(index);
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_MONTH) {
            current = monthKeys.get(index);
        } else if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_YEAR) {
            current = yearKeys.get(index);
        } else {
            current = null;
        }
        return current;
    }

    /**
     * Rebuilds the speed line chart for one period key on a worker thread and hands the result to
     * the UI thread; a newer call makes the result of an older one be dropped.
     */
    private void loadSpeedChart(final String date) {
        progressBar.setVisibility(View.VISIBLE);
        final int request = ++speedChartRequest;
        lineChart.clear();
        lineChart.setNoDataText("");

        new Thread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;
                final ArrayList<Entry> values = new ArrayList<>();
                final ArrayList<String> xVals = new ArrayList<>();
                // Slot numbering starts at the period's offset and runs up to getPeriodLength,
                // e.g. a year runs slots 1 to 12.
                int i = getLabelOffset();

                if (AnalysisState.selectedPeriod != AnalysisState.PERIOD_DAY) {

                    int iLength = getPeriodLength(date);
                    int z = 0;
                    while (i < iLength) {

                        // Week and month slots plot daily speeds and year slots plot monthly
                        // speeds, each labelled by formatLabel.
                        String period = formatLabel(date, i);
                        float value = getValueAt(date, i);
                        xVals.add(period);
                        values.add(new Entry(value, z));
                        i++;
                        z++;
                    }
                } else {
                    String afterString = date + " 00:00:00";
                    String beforeString = date + " 23:59:59";
                    long after = parseDateMillis(afterString, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
                    long before = parseDateMillis(beforeString, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
                    // A day plots the raw stored points of that day, one entry per kept point.
                    ArrayList<TrackPoint> mapPoints = locationStore.queryPoints(after, before, true);
                    int minValue = 500;
                    // Above 500 points only every allowCount-th point is kept, e.g. 1250 points
                    // give allowCount 2 and keep indices 0, 2, 4 and so on, 625 entries; the
                    // integer division can keep more than 500.
                    int allowCount = mapPoints.size() / minValue;
                    int j = 0;
                    for (int idx = 0; idx < mapPoints.size(); idx++) {
                        // The loop stops early if isLoading has been cleared, which happens when
                        // an earlier result is applied on the UI thread.
                        if (!isLoading) {
                            break;
                        }

                        if (mapPoints.size() > 500) {
                            if ((idx % allowCount == 0)) {
                                TrackPoint point = mapPoints.get(idx);
                                xVals.add(formatDate(mapPoints.get(idx).getTime(), new SimpleDateFormat("HH:mm:ss", Locale.getDefault())));
                                // Stored speeds are multiplied by 3.6 to plot km/h, the unit used
                                // in the info texts.
                                values.add(new Entry(point.getSpeed() * 3.6f, j));
                                j++;
                            }
                        } else {
                            TrackPoint point = mapPoints.get(idx);
                            xVals.add(formatDate(mapPoints.get(idx).getTime(), new SimpleDateFormat("HH:mm:ss", Locale.getDefault())));
                            values.add(new Entry(point.getSpeed() * 3.6f, j));
                            j++;
                        }
                    }
                }

                if (isLoading) {
                    // View.post runs the chart update on the UI thread, where the chart and text
                    // views may be changed.
                    lineChart.post(new Runnable() {
                        @Override
                        public void run() {
                            // A newer loadSpeedChart call has raised the counter, so this older
                            // result is skipped.
                            if (request != speedChartRequest) {
                                return;
                            }
                            LineDataSet lineDataSet = new LineDataSet(values, "DataSet 1");
                            lineDataSet.enableDashedLine(10f, 5f, 0f);
                            lineDataSet.setColor(Color.BLACK);
                            lineDataSet.setCircleColor(Color.BLACK);
                            lineDataSet.setLineWidth(1f);
                            lineDataSet.setCircleRadius(3f);
                            lineDataSet.setDrawCircleHole(false);
                            lineDataSet.setValueTextSize(9f);
                            lineDataSet.setDrawFilled(true);
                            lineDataSet.setDrawValues(false);
                            lineDataSet.setFillColor(getResources().getColor(R.color.dialog_divider));

                            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                            dataSets.add(lineDataSet);

                            LineData data = new LineData(xVals, dataSets);
                            lineChart.setData(data);
                            lineChart.getLegend().setEnabled(false);

                            if (AnalysisState.selectedPeriod == AnalysisState.PERIOD_DAY) {

                                // A new LineDataSet draws circles by default, so for the dense day
                                // data this toggle turns them off.
                                for (ILineDataSet set : lineChart.getData().getDataSets()) {
                                    LineDataSet chart = (LineDataSet) set;
                                    if (chart.isDrawCirclesEnabled())
                                        chart.setDrawCircles(false);
                                    else
                                        chart.setDrawCircles(true);
                                }
                            }

                            lineChart.setScaleMinima(0f, 0f);
                            lineChart.setViewPortOffsets(0f, 0f, 0f, 0f);
                            lineChart.invalidate();

                            // Shows the highest plotted value, which for a down-sampled day is the
                            // highest kept point.
                            maxSpeedText.setText("Max Speed: " + lineChart.getLineData().getYMax());
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                        }
                    });
                }
            }
        }).start();
    }

    private int minutesToSeconds(int minutes) {
        return minutes * 60;
    }

    /**
     * Copies position, bearing, speed and time of each stored point into a Location, keeping the
     * query order that splitTrips, getTripDuration and computeDistance read as time order.
     */
    private ArrayList<Location> toLocations(ArrayList<TrackPoint> points) {
        ArrayList<Location> locations = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            TrackPoint point = points.get(i);
            Location location = new Location("");
            location.setLatitude(point.getLatitude());
            location.setLongitude(point.getLongitude());
            location.setBearing(point.getBearing());
            location.setSpeed(point.getSpeed());
            location.setTime(point.getTime());
            locations.add(location);
        }
        return locations;
    }

}
