/*
 * Static helpers that read year, month and day fields from java.util.Calendar, build Calendars
 * reduced to a bare date, and renumber Calendar's day-of-week values. getToday and toCalendar both
 * pass their result through copyDate with itself as source and target. That clears every field and
 * sets back only year, month and day, so the time of day ends at midnight. WeekdayLabel turns a
 * Monday-first number from 1 to 7 into a one-letter label.
 */
package com.zenlavik.analysis.FNCalendar.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    /**
     * With sundayFirst false, Calendar's Sunday=1..Saturday=7 numbering becomes
     * Monday=1..Sunday=7. For example, 1 (Sunday) gives 7 and 2 (Monday) gives 1. With true, the
     * value passes through unchanged.
     */
    public static int adjustDayOfWeek(int day, boolean sundayFirst) {
        if (!sundayFirst) {
            if (day == 1) {
                return 7;
            } else {
                return day - 1;
            }
        }
        return day;
    }

    public static int getDayOfMonth(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getAdjustedDayOfWeek(Calendar cal, boolean sundayFirst) {
        return adjustDayOfWeek(cal.get(Calendar.DAY_OF_WEEK), sundayFirst);
    }

    public static Calendar getToday() {
        final Calendar cal = Calendar.getInstance();
        copyDate(cal, cal);
        return cal;
    }

    public static Calendar toCalendar(Date date) {
        final Calendar cal = Calendar.getInstance();
        // A null date leaves the calendar at the current moment, so the result is today's date.
        if(date != null) {
            cal.setTime(date);
        }
        copyDate(cal, cal);
        return cal;
    }

    public static void copyDate(Calendar from, Calendar to) {
        // Reads all three fields before clear because from and to may be the same object, as in
        // getToday, and clear would erase the source.
        final int y = getYear(from);
        final int m = getMonth(from);
        final int d = getDayOfMonth(from);
        to.clear();
        to.set(y, m, d);
    }

    /**
     * Zero-based, as Calendar.MONTH is: January is 0.
     */
    public static int getMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    public static int getMaxDayOfMonth(Calendar calendar) {
        // Days in the calendar's current month, e.g. 29 for February in a leap year.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static class WeekdayLabel{
        private Integer day = null;
        public WeekdayLabel(@NonNull Integer day) throws Exception {

            // Rejects any value outside 1 to 7, so getLabel only meets those.
            if(day < 1 || day > 7){
                throw new Exception("Day must be between 1 and 7");
            }

            this.day = day;
        }

        public String getLabel(Context context){
            String labelResource = null;
            // Monday-first numbering, matching adjustDayOfWeek with sundayFirst false: 1 gives M
            // and 7 gives S.
            switch (day){
                case 1:
                    labelResource = "M";
                    break;
                case 2:
                    labelResource = "T";
                    break;
                case 3:
                    labelResource = "W";
                    break;
                case 4:
                    labelResource = "T";
                    break;
                case 5:
                    labelResource = "F";
                    break;
                case 6:
                    labelResource = "S";
                    break;
                case 7:
                    labelResource = "S";
                    break;
                default:
                    labelResource = "getDay";
                    break;
            }

            return labelResource;
        }
    }

}
