/*
 * Supplies the days that carry events and whether their indicators should show.
 */
package com.zenlavik.analysis.FNCalendar.callback;

import com.zenlavik.analysis.FNCalendar.util.CalendarDay;

import java.util.ArrayList;

public interface EventProvider {

    ArrayList<CalendarDay> getEvents();

    boolean getIndicatorsVisible();
}
