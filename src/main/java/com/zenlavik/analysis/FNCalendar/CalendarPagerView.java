/*
 * Builds one month as a grid: seven weekday label TextViews followed by one DayView per day of the
 * month, all as children of this ViewGroup. onMeasure gives every child the same tile size, and
 * onLayout puts labels in the top row and day cells in rows below, starting at column
 * firstDayOffset and wrapping every seven cells. Clicks on a day mark it selected and pass its
 * date to the listener. updateIndicators and clearIndicators toggle per-day markers from the
 * EventProvider's event list.
 */
package com.zenlavik.analysis.FNCalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.analysis.FNCalendar.callback.EventProvider;
import com.zenlavik.analysis.FNCalendar.callback.OnDateSelectedListener;
import com.zenlavik.analysis.FNCalendar.util.CalendarDay;
import com.zenlavik.analysis.FNCalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class CalendarPagerView extends ViewGroup {
    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    /**
     * One listener instance is shared by every day cell.
     */
    final View.OnClickListener dayClickListener = new DayClickListener();
    private final boolean sundayFirst;
    private OnDateSelectedListener listener;
    private ArrayList<DayView> dayViews;
    private CalendarDay calendarDay;
    private EventProvider eventProvider;
    /**
     * Column of day 1, counted from zero: an adjusted day of week of 3 gives offset 2, so day 1
     * sits in the third column.
     */
    private int firstDayOffset;
    private int rowCount;

    public CalendarPagerView(Context context, CalendarDay calendarDay, boolean sundayFirst, @NonNull EventProvider eventProvider,
                             OnDateSelectedListener listener, int rowCount) {
        super(context);
        this.calendarDay = calendarDay;
        this.listener = listener;
        this.eventProvider = eventProvider;
        this.sundayFirst = sundayFirst;
        this.rowCount = rowCount;
        init();
    }

    /**
     * dayViews and the child list grow together in the same order, so day cells keep ascending day
     * order as children.
     */
    private void addDayView(CalendarDay calendarDay) {
        DayView dayView = new DayView(getContext(), calendarDay);
        dayView.setOnClickListener(dayClickListener);
        dayViews.add(dayView);
        addView(dayView);
    }

    private void init() {
        dayViews = new ArrayList<>();

        firstDayOffset = CalendarUtils.getAdjustedDayOfWeek(calendarDay.getCalendar(), sundayFirst) - 1;

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Labels are added before any day cell, so children 0 to 6 are the labels.
        addWeekdayLabels();

        int days = CalendarUtils.getMaxDayOfMonth(calendarDay.getCalendar());

        for (int day = 1; day <= days; day++) {
            // A fresh Calendar is set to each day in turn; its month argument is
            // calendarDay.getMonth(), which Calendar treats as zero-based.
            Calendar calendar = Calendar.getInstance();
            calendar.set(calendarDay.getYear(), calendarDay.getMonth(), day);
            CalendarDay inflateDay = CalendarDay.from(calendar);
            addDayView(inflateDay);
        }
        updateIndicators();
    }

    private void addWeekdayLabels() {
        for (int i = 1; i <= 7; i++) {
            final int val;
            if (sundayFirst) {
                // In Sunday-first mode the first label is 7 (Sunday) and the rest are shifted down
                // by one, so the order runs 7, 1, 2, ... 6.
                if (i == 1) val = 7;
                else val = (i - 1);
            } else {
                val = i;
            }

            TextView label = new TextView(getContext());
            // If the label text cannot be produced, the trace is printed and the label stays empty
            // but is still added.
            try {
                label.setText(new CalendarUtils.WeekdayLabel(val).getLabel(getContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            label.setGravity(Gravity.CENTER);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.parseColor("#737373"));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            label.setAllCaps(true);
            addView(label);
        }
    }

    /**
     * Update the indicators on visible dayviews
     */
    public void updateIndicators() {
        // With indicators turned off or no events, the method returns and leaves each cell's
        // indicator as it was.
        if (eventProvider == null || !eventProvider.getIndicatorsVisible()) {
            return;
        }
        if (eventProvider.getEvents() == null || eventProvider.getEvents().size() <= 0) {
            return;
        }

        Iterator<DayView> iterator = dayViews.iterator();
        int year = calendarDay.getYear();
        // One is added here because the month goes to CalendarDay.of, whereas init passes
        // getMonth() unchanged to Calendar.set.
        int month = calendarDay.getMonth() + 1;

        while (iterator.hasNext()) {
            DayView v = iterator.next();
            CalendarDay calendarDay = CalendarDay.of(year, month, v.getDay().getDay());
            boolean contain = false;
            // Every event is compared with each day, so the cost is days times events; a match
            // anywhere sets the indicator on.
            for (int i = 0; i < eventProvider.getEvents().size(); i++) {
                CalendarDay c = eventProvider.getEvents().get(i);
                if (c.equals(calendarDay)) {
                    contain = true;
                }
            }
            v.setIndicatorVisibility(contain);
        }
    }

    /**
     * Select a given day on this calendar page
     */
    public void selectDay(int day, int month, int year) {
        // The month is compared exactly as getMonth() returns it. For another month, every cell is
        // deselected.
        final boolean sameMonth = calendarDay.getMonth() == month && calendarDay.getYear() == year;

        Iterator<DayView> iterator = dayViews.iterator();
        while (iterator.hasNext()) {
            DayView v = iterator.next();
            // Every cell is written, so selecting one day clears any other selection on this page.
            v.setSelected(sameMonth && v.getDay().getDay() == day);
        }
    }

    /**
     * Hide the indicators on every DayView
     */
    public void clearIndicators() {
        for (DayView dayView : dayViews) {
            dayView.setIndicatorVisibility(false);
        }
    }

    public CalendarDay getCalendarDay() {
        return calendarDay;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both sides are padded by 8dp, the same margin that onMeasure subtracts from the width.
        int dw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        int dh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

        int sw = dw;
        int sh = dh;

        int count = getChildCount();
        int weekDayCounter = firstDayOffset;
        int weekDayLabelCounter = 0;
        for (int i = 0; i < count; i++) {
            View x = getChildAt(i);
            int w = x.getMeasuredWidth();
            int h = x.getMeasuredHeight();

            // Labels go in row 0 at y 0. Day cells start one tile lower, plus the 8dp offset, and
            // each seventh cell moves sh down one tile height.
            if (x instanceof TextView) {
                x.layout(sw + w * weekDayLabelCounter, 0, sw + w * weekDayLabelCounter + w, h);
                weekDayLabelCounter++;
            } else if (x instanceof DayView) {
                x.layout(sw + w * weekDayCounter, sh + h, sw + w * weekDayCounter + w, sh + 2 * h);

                weekDayCounter++;
                if (weekDayCounter >= 7) {
                    weekDayCounter = 0;
                    sh += h;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight;
        int calendarHeight;

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Tile width is derived from the given width, so an unbounded width cannot be laid
            // out.
            throw new IllegalStateException("CalendarPagerView should never be left to decide it's size");
        }

        // For example, width 1080px at density 3 gives 8dp = 24px and tiles of (1080 - 48) / 7 =
        // 147px. A 30dp tile is 90px, so the height is 90 * 7 + 60 = 690px.
        int measureTileWidth = (screenWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics) * 2) / 7;
        int measureTileHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        screenHeight = measureTileHeight * 7 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        // The parent's height spec is not consulted; the height always comes from the tile size.
        calendarHeight = screenHeight;

        setMeasuredDimension(screenWidth, calendarHeight);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View x = getChildAt(i);
            x.measure(MeasureSpec.makeMeasureSpec(measureTileWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measureTileHeight, MeasureSpec.EXACTLY));
        }

    }

    /**
     * Only the field changes; day cells and firstDayOffset stay as init built them.
     */
    public void setCalendarDay(CalendarDay calendarDay) {
        this.calendarDay = calendarDay;
    }

    /**
     * Handle clicks on this Pager's children DayView objects
     */
    class DayClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v instanceof DayView) {
                CalendarDay date = ((DayView) v).getDay();
                if (date != null) {
                    // Only the clicked cell is marked; other cells keep their selected state until
                    // selectDay runs.
                    v.setSelected(true);
                    if (listener != null) {
                        listener.onDateSelected(date.getDate());
                    }
                }
            }
        }
    }

}
