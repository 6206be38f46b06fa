/*
 * Stores the speed in km/h when it is set and redraws everything from it on each invalidate.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round speedometer: a 270-degree dial from 0 to 200 km/h with a needle and the speed in km/h.
 */
public class SpeedDashboard extends View {
    private static final float MAX_KMH = 200f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float kmh;

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Speed in m/s, as track points carry it. */
    public void setSpeed(float metersPerSecond) {
        kmh = metersPerSecond * 3.6f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // A dial radius of 90% of half the smaller side keeps the thick arc inside the disc.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawCircle(cx, cy, size / 2f, paint);
        RectF dial = new RectF(cx - r, cy - r, cx + r, cy + r);
        // Above 200 km/h the arc is full, while the number still shows the true speed.
        float sweep = 270f * Math.min(kmh, MAX_KMH) / MAX_KMH;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);
        paint.setColor(Color.GRAY);
        // Canvas angles run clockwise from three o'clock, so the dial starts lower left and ends
        // lower right, with the gap at the bottom.
        canvas.drawArc(dial, 135f, 270f, false, paint);
        paint.setColor(Color.GREEN);
        canvas.drawArc(dial, 135f, sweep, false, paint);
        // The needle tracks the green arc's end: 100 km/h sweeps 135 degrees to an angle of 270,
        // which points straight up because y grows downward.
        double angle = Math.toRadians(135f + sweep);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(size * 0.03f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * r * 0.8f, cy + (float) Math.sin(angle) * r * 0.8f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.2f);
        // Drawn below the centre, with the number at 30% of the size and the label at 42%.
        canvas.drawText(String.valueOf(Math.round(kmh)), cx, cy + size * 0.3f, paint);
        paint.setTextSize(size * 0.1f);
        canvas.drawText("km/h", cx, cy + size * 0.42f, paint);
    }
}
