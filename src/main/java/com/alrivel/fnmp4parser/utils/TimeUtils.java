/*
 * Converts between epoch milliseconds and yyyy-MM-dd HH:mm:ss text in the default time zone, and
 * reformats UTC ddMMyy and HHmmss fields as local text. Parse failures print a stack trace and
 * return 0 or null.
 */
package com.alrivel.fnmp4parser.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Whole seconds from time1 to time2, truncated toward zero: 2500 ms gives 2 and -2500 ms gives
     * -2.
     */
    public static long calculationSecondGap(long time1, long time2){
        return (time2 - time1) / 1000;
    }

    public static long conversionTimeToUnix(String timeStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Takes milliseconds since the epoch and formats them in the default time zone.
     */
    public static String conversionUnixToTime(long unixTime) {
        Date date = new Date(unixTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Parsed as midnight UTC, so in a zone behind UTC the printed date is the day before.
     */
    public static String utcToDate(String utc) {

        SimpleDateFormat sdfFrom = new SimpleDateFormat("ddMMyy");
        sdfFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdfFrom.parse(utc);
            SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd");
            sdfTo.setTimeZone(TimeZone.getDefault());
            return sdfTo.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parsed as a UTC time of day and shifted to local time: 123000 in a zone two hours ahead of
     * UTC gives 14:30:00.
     */
    public static String utcToTime(String utc) {

        SimpleDateFormat sdfFrom = new SimpleDateFormat("HHmmss");
        sdfFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date time = sdfFrom.parse(utc);
            SimpleDateFormat sdfTo = new SimpleDateFormat("HH:mm:ss");
            sdfTo.setTimeZone(TimeZone.getDefault());
            return sdfTo.format(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
