package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Stand-in for MPAndroidChart 2.2's chart base (Chart / BarLineChartBase): a plain view that keeps
 * its data, axes, highlight and view window, draws them flat (one slot per x value, values from 0
 * up to the largest one or limit line), and hands a tapped entry to its listener. It neither zooms
 * nor animates.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected Highlight highlight;
    private OnChartValueSelectedListener selectedListener;
    private OnChartGestureListener gestureListener;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * The library's default description is a placeholder text; here it is empty, so nothing is
     * written until one is set.
     */
    private String noDataText = "No chart data available.", description = "";
    private boolean drawGridBackground = true;
    private float rangeMin, rangeMax;
    private int firstVisible;
    private float[] offsets = new float[4];
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    // Geometry of the last draw: first shown x index, shown count, slot width, plot box, top value.
    protected int first, shown;
    protected float slot, left, top, bottom, yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    // The stand-in never zooms, so these only accept the setting.
    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setScaleMinima(float scaleX, float scaleY) {
    }

    /** Draws at once here, without animation. */
    public void animateX(int millis) {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    /** The view window goes back to the first x value. */
    public void fitScreen() {
        firstVisible = 0;
        invalidate();
    }

    /** Drops the data and the highlight. */
    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        rangeMax = range;
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        rangeMin = range;
        invalidate();
    }

    /** The window starts at that x value. */
    public void moveViewTo(float xIndex, float yValue, YAxis.AxisDependency axis) {
        firstVisible = (int) xIndex;
        invalidate();
    }

    /** Offsets in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    /**
     * Highlights the entry the highlight points at (none if it points at nothing) and, if asked,
     * tells the listener, as a tap does.
     */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null || data == null ? null : data.getEntryForHighlight(h);
        highlight = e == null ? null : h;
        invalidate();
        if (callListener && selectedListener != null) {
            if (e == null) {
                selectedListener.onNothingSelected();
            } else {
                selectedListener.onValueSelected(e, h.getDataSetIndex(), h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every ACTION_UP counts as a single tap here, even after a drag, and no drag, fling, long
        // press or double tap is ever reported, unlike the library's touch listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN && gestureListener != null) {
            gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(event);
                gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.SINGLE_TAP);
            }
            if (data != null && shown > 0) {
                int index = first + (int) ((event.getX() - left) / slot);
                // The tap always picks data set 0, and a second tap on the same value keeps it
                // highlighted, whereas the library picks the nearest set and unhighlights on a
                // repeated tap.
                highlightValue(index < first + shown && event.getX() >= left ? new Highlight(index, 0) : null, true);
            }
        }
        return true;
    }

    /** x of the middle of an x value's slot. */
    protected float x(int xIndex) {
        return left + slot * (xIndex - first + 0.5f);
    }

    protected float y(float value) {
        return bottom - (bottom - top) * (value - axisLeft.minValue) / (yMax - axisLeft.minValue);
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        int count = data == null ? 0 : data.getXVals().size();
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTextSize(12 * density);
        if (count == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float textSize = 10 * density;
        int slots = Math.max(1, (int) Math.max(rangeMax > 0 ? rangeMax : count, rangeMin));
        shown = Math.min(count, slots);
        first = Math.max(0, Math.min(firstVisible, count - shown));
        left = offsets[0];
        top = offsets[1] + textSize * 1.5f;
        bottom = getHeight() - offsets[3] - (xAxis.isEnabled() ? textSize * 1.5f : 0);
        slot = (getWidth() - offsets[2] - left) / slots;
        // The top is exactly the largest value or limit; the library leaves ten percent of space
        // above it by default.
        yMax = data.getYMax();
        for (LimitLine line : axisLeft.getLimitLines()) {
            yMax = Math.max(yMax, line.getLimit());
        }
        if (yMax <= axisLeft.minValue) {
            yMax = axisLeft.minValue + 1;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, getWidth() - offsets[2], bottom, paint);
        }
        // Neither y axis draws its labels or line here, and the right axis is never drawn, unlike
        // the library.
        if (axisLeft.isEnabled() && axisLeft.drawGridLines) {
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1);
            for (int i = 1; i <= 4; i++) {
                canvas.drawLine(left, y(yMax * i / 4), getWidth() - offsets[2], y(yMax * i / 4), paint);
            }
        }
        if (highlight != null && highlight.getXIndex() >= first && highlight.getXIndex() < first + shown) {
            paint.setColor(Color.argb(40, 0, 0, 0));
            canvas.drawRect(x(highlight.getXIndex()) - slot / 2, top, x(highlight.getXIndex()) + slot / 2, bottom, paint);
        }
        drawData(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(line.lineWidth * density);
            canvas.drawLine(left, y(line.getLimit()), getWidth() - offsets[2], y(line.getLimit()), paint);
            paint.setTextSize(line.textSize * density);
            paint.setColor(Color.DKGRAY);
            boolean right = line.position == LimitLine.LimitLabelPosition.RIGHT_TOP || line.position == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
            // Every label sits above its line; the library puts the bottom positions below it.
            canvas.drawText(line.getLabel(), right ? getWidth() - offsets[2] : left, y(line.getLimit()) - 2 * density, paint);
        }
        if (xAxis.isEnabled()) {
            if (xAxis.drawAxisLine) {
                paint.setColor(xAxis.axisLineColor);
                paint.setStrokeWidth(xAxis.axisLineWidth * density);
                canvas.drawLine(left, bottom, getWidth() - offsets[2], bottom, paint);
            }
            if (xAxis.drawLabels) {
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(xAxis.typeface);
                for (int i = first; i < first + shown; i += xAxis.labelsToSkip + 1) {
                    canvas.drawText(data.getXVals().get(i), x(i), getHeight() - offsets[3] - textSize * 0.3f, paint);
                }
                paint.setTypeface(null);
            }
        }
        if (description.length() > 0) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - offsets[2], top - 2, paint);
        }
    }
}
