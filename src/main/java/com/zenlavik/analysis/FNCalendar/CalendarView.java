/*
 * Builds month pages lazily through a ViewPager adapter that maps each page index to a month and
 * back. The selected day and the indicator list are state shared by all pages. Each page receives
 * this view, which implements both EventProvider and OnDateSelectedListener, and a tap reported
 * through onDateSelected is pushed to every attached page. The setters for events and indicator
 * visibility refresh only the pages that currently exist.
 */
package com.zenlavik.analysis.FNCalendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.analysis.FNCalendar.callback.EventProvider;
import com.zenlavik.analysis.FNCalendar.callback.OnDateChangedListener;
import com.zenlavik.analysis.FNCalendar.callback.OnDateSelectedListener;
import com.zenlavik.analysis.FNCalendar.util.CalendarConstants;
import com.zenlavik.analysis.FNCalendar.util.CalendarDay;
import com.zenlavik.analysis.FNCalendar.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Month pager: one CalendarPagerView per month from January 1970, swiped sideways. It opens on
 * and selects the date CalendarConstants holds (day in minYear, zero-based month in maxYear, year
 * in defaultYear), or today while that is unset. A tapped day becomes the selected date; the days
 * given to setSelectedDays (months one-based) carry an indicator while indicators are visible.
 */
public class CalendarView extends ViewPager implements EventProvider, OnDateSelectedListener {
    private static final int FIRST_YEAR = 1970;
    private final ArrayList<CalendarDay> events = new ArrayList<>();
    private boolean indicatorsVisible;
    private CalendarDay selected;
    private OnDateChangedListener monthChangedListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar start = CalendarUtils.getToday();
        // A defaultYear of 0 stands for unset, which leaves today as the start.
        if (CalendarConstants.defaultYear != 0) {
            start.set(CalendarConstants.defaultYear, CalendarConstants.maxYear, CalendarConstants.minYear);
        }
        selected = CalendarDay.from(start);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // 2400 pages, which is every month of 200 years counted from 1970.
                return 200 * 12;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Every new page is marked with the current selection, so a month swiped into view
                // shows the selected day if it holds it.
                CalendarPagerView page = new CalendarPagerView(getContext(), monthOf(position), false,
                        CalendarView.this, CalendarView.this, 6);
                page.selectDay(selected.getDay(), selected.getMonth(), selected.getYear());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                // When the page is discarded, it is removed here; if it is built again later,
                // instantiateItem re-marks it from selected.
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        // Inverse of monthOf: e.g. 54 years after 1970 with month index 2 gives 54*12+2 = 650.
        // false skips the scroll animation.
        setCurrentItem((selected.getYear() - FIRST_YEAR) * 12 + selected.getMonth(), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (monthChangedListener != null) {
                    // Reports the first day of the month now shown, not the selected date.
                    monthChangedListener.onDateChanged(monthOf(position).getDate());
                }
            }
        });
    }

    /**
     * e.g. page 650 gives year 1970 + 650/12 = 2024, month index 650 % 12 = 2, day 1.
     */
    private static CalendarDay monthOf(int position) {
        return CalendarDay.of(FIRST_YEAR + position / 12, position % 12, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless given a height, take a page's: seven 30 dp rows and 20 dp (CalendarPagerView).
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Each dp size is truncated to px before summing; at density 3 the total is 90*7 + 60
            // = 690 px.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * 7
                    + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnMonthChangedListener(OnDateChangedListener listener) {
        monthChangedListener = listener;
    }

    public Date getDateSelected() {
        return selected.getDate();
    }

    /**
     * Replaces the day set rather than merging into it. The same list object stays in place
     * because getEvents hands that object out.
     */
    public void setSelectedDays(Set<CalendarDay> days) {
        events.clear();
        events.addAll(days);
        refreshIndicators();
    }

    public void setIndicatorsVisibility(boolean visible) {
        indicatorsVisible = visible;
        refreshIndicators();
    }

    /**
     * Touches only attached pages, i.e. the current page and its kept neighbours. Clearing first
     * makes days dropped from events lose their marker.
     */
    private void refreshIndicators() {
        for (int i = 0; i < getChildCount(); i++) {
            CalendarPagerView page = (CalendarPagerView) getChildAt(i);
            page.clearIndicators();
            page.updateIndicators();
        }
    }

    @Override
    public ArrayList<CalendarDay> getEvents() {
        return events;
    }

    @Override
    public boolean getIndicatorsVisible() {
        return indicatorsVisible;
    }

    @Override
    public void onDateSelected(Date date) {
        // monthChangedListener is not told here; only the page markers change, and the current
        // page stays where it is.
        selected = CalendarDay.from(date);
        for (int i = 0; i < getChildCount(); i++) {
            ((CalendarPagerView) getChildAt(i)).selectDay(selected.getDay(), selected.getMonth(), selected.getYear());
        }
    }
}
