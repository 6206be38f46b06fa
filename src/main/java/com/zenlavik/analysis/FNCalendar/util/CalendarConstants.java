/*
 * Holds the year bounds and the default year as mutable static fields, which are zero until
 * assigned.
 */
package com.zenlavik.analysis.FNCalendar.util;

public class CalendarConstants {
    public static int minYear;
    public static int maxYear;
    public static int defaultYear;
}
