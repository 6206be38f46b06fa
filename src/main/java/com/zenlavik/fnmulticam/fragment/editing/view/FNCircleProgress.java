/*
 * Draws a circular percentage indicator. A filled base disc has the progress value written at its
 * centre, and an arc runs clockwise from twelve o'clock in proportion to progress. All three
 * paints are built once in initPaints. setProgress stores the value and requests a redraw, which
 * runs drawProgress from onDraw.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavik.fnmulticam.R;

public class FNCircleProgress extends View {
    private Paint progressPaint;
    private Paint basePaint;
    private Paint textPaint;

    private int progress;

    public FNCircleProgress(Context context) {
        super(context);
        initPaints();

        setBackgroundColor(getResources().getColor(R.color.circle_progress_bg));
    }

    public FNCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();

        setBackgroundColor(getResources().getColor(R.color.circle_progress_bg));
    }

    public FNCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();

        setBackgroundColor(getResources().getColor(R.color.circle_progress_bg));
    }

    private void initPaints(){
        basePaint = new Paint();
        basePaint.setColor(getResources().getColor(R.color.circle_progress_base));
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setStrokeWidth(100);
        basePaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.circle_progress));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(50);
        progressPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.circle_progress_text));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(100);
        textPaint.setAntiAlias(true);
    }

    /**
     * The radius comes from the width alone: r = width/2 - 50. The arc rectangle is inset 25 from
     * r, half the arc's 50-pixel stroke, so the stroke's outer edge meets the disc edge. For a
     * 400-wide view, r is 150 and the stroke spans radii 100 to 150. The sweep uses integer maths,
     * so progress 37 gives 13320/100 = 133 degrees. The text is centred horizontally by
     * subtracting half its measured width, with its baseline at cy.
     */
    private void drawProgress(Canvas canvas){
        int cx = getWidth()  / 2;
        int cy = getHeight() / 2;
        int r = cx - 50;

        canvas.drawCircle(cx, cy, r, basePaint);

        canvas.drawText(String.valueOf(progress) + "%", cx - textPaint.measureText(String.valueOf(progress) + "%") / 2, cy, textPaint);

        RectF ra = new RectF(cx-r+25,cy-r+25,cx+r-25,cy+r-25);
        canvas.drawArc(ra, -90, progress * 360 / 100, false, progressPaint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawProgress(canvas);
    }

    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }
}
