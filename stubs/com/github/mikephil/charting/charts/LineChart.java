package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Stand-in for MPAndroidChart's LineChart: each set is a line through its values in x order,
 * optionally dashed, filled down to the axis, with circles and value text.
 */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < data.getDataSets().size(); s++) {
            LineDataSet set = (LineDataSet) data.getDataSets().get(s);
            Path line = new Path();
            float firstX = 0, lastX = 0;
            boolean started = false;
            for (Entry e : set.entries) {
                // Entries outside the window are skipped, so the line stops at the window's edges
                // instead of running off them as the library's does.
                if (e.getXIndex() < first || e.getXIndex() >= first + shown) {
                    continue;
                }
                lastX = x(e.getXIndex());
                if (!started) {
                    line.moveTo(lastX, y(e.getVal()));
                    firstX = lastX;
                    started = true;
                } else {
                    line.lineTo(lastX, y(e.getVal()));
                }
            }
            if (!started) {
                continue;
            }
            if (set.drawFilled) {
                Path fill = new Path(line);
                // The fill always goes down to the plot's bottom edge, the axis minimum, where the
                // library fills to zero by default.
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.fillColor);
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.color);
            paint.setStrokeWidth(set.lineWidth * density);
            paint.setPathEffect(set.dash);
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : set.entries) {
                if (e.getXIndex() < first || e.getXIndex() >= first + shown) {
                    continue;
                }
                if (set.drawCircles) {
                    paint.setColor(set.circleColor);
                    canvas.drawCircle(x(e.getXIndex()), y(e.getVal()), set.circleRadius * density, paint);
                    if (set.drawCircleHole) {
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(x(e.getXIndex()), y(e.getVal()), set.circleRadius * density / 2, paint);
                    }
                }
                if (set.drawValues) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(set.valueTextSize * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(e.getVal()), x(e.getXIndex()), y(e.getVal()) - 4 * density, paint);
                }
            }
        }
    }
}
