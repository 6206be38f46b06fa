/*
 * Converts a speed in m/s and shows it rounded to a whole number with a unit string.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenlavik.map.R;

import java.util.Locale;

/**
 * Small speed read-out: the speed (m/s) in the unit of the speed_unit setting, 0 km/h or 1 mph.
 */
public class SimpleSpeedDashboard extends TextView {

    public SimpleSpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeed(float metersPerSecond, int speedUnit) {
        // Any unit but 1 means km/h: 10 m/s shows 36, or with unit 1 shows 22 (22.37 rounded).
        float value = metersPerSecond * (speedUnit == 1 ? 2.2369363f : 3.6f);
        String unit = getContext().getString(speedUnit == 1 ? R.string.fn_item_mile : R.string.fn_item_km);
        setText(String.format(Locale.US, "%d %s", Math.round(value), unit));
    }
}
