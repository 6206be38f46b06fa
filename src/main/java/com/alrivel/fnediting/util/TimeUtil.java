/*
 * Does float subtraction and division through decimal BigDecimal values, and formats a seconds
 * count as minutes:seconds by taking off whole minutes with that subtraction.
 */
package com.alrivel.fnediting.util;

import android.util.Log;

import java.math.BigDecimal;

public class TimeUtil {

    /**
     * Float.toString gives the shortest decimal for each float, so the difference is taken between
     * those decimals rather than the raw binary values.
     */
    public static float subtract(float a, float b) {
        BigDecimal v1 = new BigDecimal(Float.toString(a));
        BigDecimal v2 = new BigDecimal(Float.toString(b));
        return v1.subtract(v2).floatValue();
    }


    public static float divide(float a, float b, int scale) {
        final String TAG = "TimeUtil";
        float answer = 0;
        // A negative scale is only logged, and the method then returns 0.
        if (scale < 0) {
            Log.d(TAG, "The scale must be a positiveinteger or zero");
        } else {
            BigDecimal v1 = new BigDecimal(Float.toString(a));
            BigDecimal v2 = new BigDecimal(Float.toString(b));
            answer = v1.divide(v2, scale, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return answer;
    }

    public static String formatTime(float time) {
        int minute = 0;
        // Each pass removes 60 seconds: 125.5 gives minute 2 and 5.5 left over, so the output is
        // "2:05.5".
        while (time >= 60) {
            minute++;
            time = subtract(time, 60);
        }
        String output;
        if (time < 10) {
            output = minute + ":0" + time;
        } else {
            output = minute + ":" + time;
        }
        return output;
    }
}
