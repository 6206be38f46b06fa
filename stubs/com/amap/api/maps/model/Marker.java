package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for AMap's Marker: an icon on the map at a position; the map it is on draws it and
 * hands it taps.
 */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;
    private final Runnable onChange;
    private boolean visible = true;

    /** map is the map's marker list, onChange its redraw. */
    public Marker(MarkerOptions options, List<Marker> map, Runnable onChange) {
        this.options = options;
        this.map = map;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        onChange.run();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        map.remove(this);
        onChange.run();
    }

    /** The icon's rectangle on screen for the marker drawn at point; 48 px square without icon. */
    public Rect bounds(Point point) {
        Bitmap icon = options.icon != null ? options.icon.bitmap : null;
        int w = icon != null ? icon.getWidth() : 48, h = icon != null ? icon.getHeight() : 48;
        int left = point.x - (int) (options.anchorU * w), top = point.y - (int) (options.anchorV * h);
        return new Rect(left, top, left + w, top + h);
    }

    public void draw(Canvas canvas, Point point, Paint paint) {
        // bounds and draw exist only so this stub's map can paint and hit-test markers, and AMap's
        // Marker has neither method; with no icon this draws a red dot a quarter of the box wide,
        // where AMap shows its default marker pin image.
        Rect r = bounds(point);
        if (options.icon != null && options.icon.bitmap != null) {
            canvas.drawBitmap(options.icon.bitmap, r.left, r.top, null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 4f, paint);
        }
    }
}
