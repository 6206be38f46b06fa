/*
 * Draws a two-thumb range selector over a 0..max progress scale, with an optional marker for a
 * third, display-only progress. Each thumb is a 20-pixel bar outside the selected span: the start
 * thumb ends at startThumbX and the end thumb begins at endThumbX. Both x values stay within a
 * track inset 20 pixels from each side. Setters convert progress to x, and drags convert x back to
 * progress and notify the ThumbListener. onLayout reapplies every stored value once the measured
 * width is known, because setters called earlier used the old ratios.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmulticam.R;

public class ThumbSeekBar extends View {
    private Paint thumbPaint, trackPaint, shadowPaint, selectionPaint;

    private int width, height;
    /**
     * usableRatio is (width - 40) / width and inverseRatio is its reciprocal; both stay 0 until
     * the first layout with a size change.
     */
    private float usableRatio, inverseRatio;

    private int max;
    private int startThumbProgress, endThumbProgress, trackThumbProgress;
    /**
     * Allowed gap between the thumbs in progress units; minLimitX and maxLimitX hold the same
     * limits in pixels.
     */
    private int minLimit, maxLimit;

    private float startThumbX, endThumbX, trackThumbX;
    private float minLimitX, maxLimitX;

    private boolean startThumbPressed, endThumbPressed;
    /**
     * x of the previous DOWN or MOVE event; each MOVE shifts the held thumb by the difference.
     */
    private float lastTouchX;

    /**
     * Thumb x range, set in onMeasure to 20 through width - 20.
     */
    private float leftBound;
    private float rightBound;
    private boolean trackThumbVisible;

    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            final float touchX = event.getX();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Each thumb's own 20-pixel bar is tested first, then a 20-pixel margin on
                    // each side of it; where the zones of the two thumbs overlap, the earlier
                    // check wins. A DOWN outside every zone changes neither flag.
                    if (touchX >= startThumbX - 20 && touchX <= startThumbX) {
                        startThumbPressed = true;
                        endThumbPressed = false;
                    } else if (touchX >= endThumbX && touchX <= endThumbX + 20) {
                        startThumbPressed = false;
                        endThumbPressed = true;
                    } else if (touchX >= startThumbX - 40 && touchX <= startThumbX - 20 || touchX >= startThumbX && touchX <= startThumbX + 20) {
                        startThumbPressed = true;
                        endThumbPressed = false;
                    } else if (touchX >= endThumbX - 20 && touchX <= endThumbX || touchX >= endThumbX + 20 && touchX <= endThumbX + 40) {
                        startThumbPressed = false;
                        endThumbPressed = true;
                    }
                    invalidate();
                    lastTouchX = touchX;
                    break;
                case MotionEvent.ACTION_UP:
                    startThumbPressed = endThumbPressed = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // lastTouchX is updated after every MOVE, so motion refused by the bounds or
                    // the gap check is not made up later.
                    final float dx = touchX - lastTouchX;
                    if (startThumbPressed) {
                        float newX = startThumbX + dx;
                        if (newX <= leftBound) {
                            newX = leftBound;
                        }
                        if (newX >= rightBound) {
                            newX = rightBound;
                        }
                        // The move is applied only if the new gap lies between minLimitX and
                        // maxLimitX, and otherwise the thumb stays put; while maxLimit is still 0,
                        // maxLimitX is 0 and every positive gap is refused.
                        if (endThumbX - newX >= minLimitX && endThumbX - newX <= maxLimitX) {
                            startThumbX = newX;
                            // Reverses the setter mapping: with width 440 and max 100, x 220 gives
                            // (220 - 20) * 440/400 = 220, then 220 * 100/440 = 50. The result is
                            // rounded to a tenth and then truncated, so 49.96 becomes 50 but 49.94
                            // becomes 49.
                            float progress = (startThumbX - 20) * inverseRatio;
                            int previousStartThumbProgress = startThumbProgress;
                            startThumbProgress = (int) roundToTenth(progress * ((float) max / width));
                            // The listener fires only when the integer progress changes, not for
                            // every pixel moved.
                            if (listener != null && startThumbProgress != previousStartThumbProgress) {
                                listener.onStartThumbChanged(ThumbSeekBar.this, startThumbProgress, endThumbProgress);
                            }
                        }
                    } else if (endThumbPressed) {
                        float newX = endThumbX + dx;
                        if (newX <= leftBound) {
                            newX = leftBound;
                        }
                        if (newX >= rightBound) {
                            newX = rightBound;
                        }
                        if (newX - startThumbX >= minLimitX && newX - startThumbX <= maxLimitX) {
                            endThumbX = newX;
                            float progress = (endThumbX - 20) * inverseRatio;
                            int previousEndThumbProgress = endThumbProgress;
                            endThumbProgress = (int) roundToTenth(progress * ((float) max / width));
                            if (listener != null && endThumbProgress != previousEndThumbProgress) {
                                listener.onEndThumbChanged(ThumbSeekBar.this, startThumbProgress, endThumbProgress);
                            }
                        }
                    }
                    invalidate();
                    lastTouchX = touchX;
                    break;
            }
            // Consumes the event only while a thumb is held.
            return startThumbPressed || endThumbPressed;
        }
    };

    private float roundToTenth(float value) {
        return Math.round(value * 10.0f) / 10.0f;
    }

    private ThumbListener listener;

    public ThumbSeekBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        max = 100;
        createPaints();
        setOnTouchListener(touchListener);
    }

    private void createPaints() {
        thumbPaint = new Paint();
        thumbPaint.setColor(Color.GREEN);

        trackPaint = new Paint();
        trackPaint.setColor(Color.RED);

        shadowPaint = new Paint();
        shadowPaint.setColor(getResources().getColor(R.color.thumb_shadow_bg));

        selectionPaint = new Paint();
        selectionPaint.setColor(Color.GREEN);
    }

    public int getEndThumbProgress() {
        return endThumbProgress;
    }

    public int getMax() {
        return max;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public int getMinLimit() {
        return minLimit;
    }

    public int getStartThumbProgress() {
        return startThumbProgress;
    }

    public int getTrackThumbProgress() {
        return trackThumbProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track marker is a 20-pixel bar ending at trackThumbX, placed the same way as the
        // start thumb.
        if (trackThumbVisible) {
            canvas.drawRect(trackThumbX - 20, 0, trackThumbX, getMeasuredHeight(), trackPaint);
        }
        canvas.drawRect(startThumbX - 20, 0, startThumbX, getMeasuredHeight(), thumbPaint);
        // Shadow paint drawn over a held thumb marks it as pressed.
        if (startThumbPressed) {
            canvas.drawRect(startThumbX - 20, 0, startThumbX, getMeasuredHeight(), shadowPaint);
        }
        canvas.drawRect(endThumbX, 0, endThumbX + 20, getMeasuredHeight(), thumbPaint);
        if (endThumbPressed) {
            canvas.drawRect(endThumbX, 0, endThumbX + 20, getMeasuredHeight(), shadowPaint);
        }
        // Two 5-pixel lines along the top and bottom edges frame the selected span, and everything
        // outside the two thumbs is shaded.
        canvas.drawRect(startThumbX, 0, endThumbX, 5, selectionPaint);
        canvas.drawRect(startThumbX, getMeasuredHeight() - 5, endThumbX, getMeasuredHeight(), selectionPaint);
        canvas.drawRect(0, 0, startThumbX - 20, getMeasuredHeight(), shadowPaint);
        canvas.drawRect(endThumbX + 20, 0, getMeasuredWidth(), getMeasuredHeight(), shadowPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only on size changes: the ratios come from the width taken in onMeasure, and each
        // setter runs again so the stored progress values become x positions for that width.
        if (changed) {
            usableRatio = (float) (width - 40) / width;
            inverseRatio = (float) width / (width - 40);
            setMax(max);

            setStartThumbProgress(startThumbProgress);
            setEndThumbProgress(endThumbProgress);
            setMinLimit(minLimit);
            setMaxLimit(maxLimit);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever their mode, so the view fills the space it is offered.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        leftBound = 20;
        rightBound = width - 20;
        setMeasuredDimension(width, height);
    }

    public void setEndThumbProgress(int endThumbProgress) {
        this.endThumbProgress = endThumbProgress;
        // x = progress * (width - 40) / max + 20; with width 440 and max 100, progress 50 gives
        // 4.4 * 50 * 400/440 + 20 = 220.
        endThumbX = ((float) width / max * this.endThumbProgress) * usableRatio + 20;
        invalidate();
    }

    public void setMax(int max) {
        // Stores the scale only; positions and limits pick it up at their next setter call or at
        // the next layout with a size change.
        this.max = max;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
        // Works out to maxLimit * (width - 40) / max pixels, the same scale as thumb positions;
        // with width 440, max 100 and maxLimit 30 that is 120.
        maxLimitX = (float) (width - 40) / width * this.maxLimit * ((float) width / max);
    }

    public void setMinLimit(int minLimit) {
        this.minLimit = minLimit;
        // Same scale as maxLimitX: with width 440, max 100 and minLimit 10, the thumbs must stay
        // at least 40 pixels apart.
        minLimitX = (float) (width - 40) / width * this.minLimit * ((float) width / max);
    }

    public void setOnHorizontalRangeSeekBarThumbListener(ThumbListener l) {
        this.listener = l;
    }

    public void setStartThumbProgress(int startThumbProgress) {
        this.startThumbProgress = startThumbProgress;
        startThumbX = ((float) width / max * this.startThumbProgress) * usableRatio + 20;
        invalidate();
    }

    public void setTrackThumbProgress(int trackThumbProgress) {
        this.trackThumbProgress = trackThumbProgress;
        trackThumbX = ((float) width / max * this.trackThumbProgress) * usableRatio + 20;
        invalidate();
    }

    public void setTrackThumbVisible(boolean visible) {
        this.trackThumbVisible = visible;
        invalidate();
    }
}
