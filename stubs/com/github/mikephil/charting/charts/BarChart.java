package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart: one bar a value in its x slot, with an optional grey
 * shadow up to the top and the value written above or inside the bar.
 */
public class BarChart extends Chart<BarData> {
    private boolean drawBarShadow, drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    protected void drawData(Canvas canvas) {
        int sets = data.getDataSets().size();
        for (int s = 0; s < sets; s++) {
            BarDataSet set = (BarDataSet) data.getDataSets().get(s);
            float width = slot / sets * (1 - set.barSpace / 100f);
            for (BarEntry e : set.entries) {
                if (e.getXIndex() < first || e.getXIndex() >= first + shown) {
                    continue;
                }
                float x = x(e.getXIndex()) - slot / 2 + slot / sets * (s + 0.5f);
                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(x - width / 2, top, x + width / 2, bottom, paint);
                }
                paint.setColor(set.color);
                // The bar always rises from the plot's bottom edge, the axis minimum, whereas the
                // library draws it from zero, which differs when that minimum is negative.
                canvas.drawRect(x - width / 2, y(e.getVal()), x + width / 2, bottom, paint);
                if (set.drawValues) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(set.valueTextSize * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    float offset = drawValueAboveBar ? -3 * density : set.valueTextSize * density;
                    canvas.drawText(String.valueOf(e.getVal()), x, y(e.getVal()) + offset, paint);
                }
            }
        }
    }
}
