/*
 * Converts text to epoch milliseconds with a given pattern, and formats a count of seconds as a
 * clock string.
 */
package com.zenlavik.fnmulticam.media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    /**
     * Parses with the default locale and time zone; text that fails to parse returns 0 rather than
     * null.
     */
    public static Long parseDate(String datetime, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = sdf.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Long result = 0L;
        if (date != null) {
            result = date.getTime();
        }
        return result;
    }

    public static String formatDuration(long duration) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(tz);
        // duration is taken in seconds and formatted as UTC time of day, so 3725 gives "01:02:05";
        // HH wraps after 24 hours.
        return df.format(new Date(duration*1000));
    }
}
