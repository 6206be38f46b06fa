/*
 * Writes position text into itself; setGpsData adds the point's time on a second line. Both use
 * formatPosition, which turns signs into hemisphere letters.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenlavik.map.data.TrackPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the current position as latitude and longitude; for a recorded point also its time.
 */
public class LocationInfoView extends TextView {

    public LocationInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocation(double latitude, double longitude) {
        setText(formatPosition(latitude, longitude));
    }

    public void setGpsData(TrackPoint point) {
        // Uses the device's default locale and time zone; the time is passed to Date, which takes
        // milliseconds.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(point.getTime()));
        setText(formatPosition(point.getLatitude(), point.getLongitude()) + "\n" + time);
    }

    public void setLocationVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden view also gives up its space in the layout.
        setVisibility(visible ? VISIBLE : GONE);
    }

    // For example 25.0330, -121.5654 gives "N 25.033000  W 121.565400".
    private String formatPosition(double latitude, double longitude) {
        // Locale.US keeps the decimal point a dot on every device.
        return String.format(Locale.US, "%s %.6f  %s %.6f", latitude < 0 ? "S" : "N", Math.abs(latitude),
                longitude < 0 ? "W" : "E", Math.abs(longitude));
    }
}
