/*
 * A full-screen freehand drawing surface that paints strokes straight into the bitmap held by a
 * DrawingClip and shows that bitmap on each redraw. A touch-down starts a path. Each move extends
 * the path and draws it into the bitmap through a private Canvas. Lifting the finger empties the
 * path. Pen colour and width come from the clip, and the paint can be switched to an eraser or
 * back to the pen.
 */
package com.alrivel.fnediting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrivel.fnediting.clips.DrawingClip;

public class DrawView extends View {

    private DrawingClip settings;
    /**
     * Wraps the clip's bitmap, so strokes stay in it; onDraw only copies that bitmap to the
     * screen.
     */
    private Canvas canvas;
    private Paint paint;
    private Path path = new Path();
    private float lastX, lastY;
    /**
     * Set by the first move event and cleared by clear(), so callers can tell whether the bitmap
     * holds strokes.
     */
    private boolean drawn = false;

    public DrawView(Context context, DrawingClip settings) {
        super(context);
        this.settings = settings;

        // initPaint reads settings, so it must run after the field is assigned.
        initPaint();
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;

    }

    private void continueStroke(float x, float y) {

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Steps under 4 pixels on both axes are ignored and lastX/lastY stay put, so slow jitter
        // adds up until one axis crosses the threshold.
        if (dx >= 4 || dy >= 4) {
            // The curve ends halfway between the old and new point, and a straight segment then
            // reaches the new point. The whole path since touch-down is drawn into the bitmap
            // again on each step.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            path.lineTo(lastX, lastY);
            canvas.drawPath(path, paint);
        }
    }

    private void initPaint() {
        canvas = new Canvas();
        // Canvas.setBitmap needs a mutable bitmap, so the clip must supply one before this view is
        // built.
        canvas.setBitmap(settings.getBitmap());
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setColor(settings.getDrawLineColor());
        paint.setStrokeWidth(settings.getDrawLineThickness());
    }

    private void resetPath() {
        path.reset();
    }

    public void resetPaint() {
        // Brings back the pen after useEraser, using the clip's colour and thickness, so any value
        // from setDrawLineColor or setDrawLineThickness is lost.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setColor(settings.getDrawLineColor());
        paint.setStrokeWidth(settings.getDrawLineThickness());
    }

    public void useEraser() {
        paint.reset();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(false);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(30);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(0);
        // DST_IN keeps the destination scaled by the source alpha. With alpha 0, every pixel under
        // the 30-pixel round stroke becomes transparent.
        paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
    }

    public void clear() {
        drawn = false;
        Paint p = new Paint();
        // CLEAR sets every pixel of the clip bitmap to transparent, whatever the paint colour.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        invalidate();
    }

    public boolean isDrawn() {
        return drawn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the bitmap is shown, because continueStroke has already written the current stroke
        // into it.
        canvas.drawBitmap(settings.getBitmap(), 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning true for every event makes this view keep getting the move and up events of
        // the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                drawn = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                resetPath();
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Holds only until the next resetPaint or useEraser call replaces the paint settings.
     */
    public void setDrawLineColor(int color) {
        paint.setColor(color);
    }

    public void setDrawLineThickness(int thickness) {
        paint.setStrokeWidth(thickness);
    }
}
