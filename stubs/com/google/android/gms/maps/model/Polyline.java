package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: the line's points as they were when it was added.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final List<Polyline> map;
    private final Runnable onChange;

    /** map is the map's polyline list, onChange its redraw. */
    public Polyline(PolylineOptions options, List<Polyline> map, Runnable onChange) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        this.map = map;
        this.onChange = onChange;
    }

    public void remove() {
        map.remove(this);
        onChange.run();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Draws the line through the given screen points of its positions. */
    public void draw(Canvas canvas, List<Point> screenPoints, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        for (int i = 1; i < screenPoints.size(); i++) {
            Point a = screenPoints.get(i - 1), b = screenPoints.get(i);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
    }
}
