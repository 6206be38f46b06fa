/*
 * Draws one day cell itself in onDraw, sizing the disc, dot and number from the view's current
 * width and height. Selection comes from View's own selected state, and the indicator comes from
 * setIndicatorVisibility.
 */
package com.zenlavik.analysis.FNCalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.zenlavik.analysis.FNCalendar.util.CalendarDay;

/**
 * One day of a month page: its number, on a red disc while selected, with a red dot below while
 * its indicator shows.
 */
public class DayView extends View {
    private final CalendarDay day;
    /**
     * One paint is reused for every shape. Each step sets its color first, so draw order decides
     * what ends up on top.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean indicatorVisible;

    public DayView(Context context, CalendarDay day) {
        super(context);
        this.day = day;
        paint.setTextAlign(Paint.Align.CENTER);
        // 14 sp is converted to px once, using the display metrics at creation.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public CalendarDay getDay() {
        return day;
    }

    public boolean isIndicatorVisible() {
        return indicatorVisible;
    }

    public void setIndicatorVisibility(boolean visible) {
        indicatorVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // e.g. a 90 x 60 px cell gives centre (45, 30) and radius 27; the dot then sits at y 48.9
        // with radius 3.24.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * 0.9f;
        if (isSelected()) {
            paint.setColor(0xFFE53935);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (indicatorVisible) {
            // White on the red disc and red otherwise, so the dot stays visible either way.
            paint.setColor(isSelected() ? Color.WHITE : 0xFFE53935);
            canvas.drawCircle(cx, cy + radius * 0.7f, radius * 0.12f, paint);
        }
        paint.setColor(isSelected() ? Color.WHITE : Color.BLACK);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down far
        // enough to centre the digits vertically.
        canvas.drawText(String.valueOf(day.getDay()), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
