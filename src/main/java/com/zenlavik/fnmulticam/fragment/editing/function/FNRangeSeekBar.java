/*
 * A horizontal range selector for a clip with a known duration: two thumbs mark a start and an end
 * time, and a thin cursor marks the playback position. The start, end and duration setters turn
 * times into percentages and pixel positions once the view has a width. onMeasure sets the track
 * bounds from the thumb size, and onSizeChanged then places the thumbs. onDraw paints the track,
 * the thumbs, the time labels, the cursor and the shaded range. Touches drag a thumb (index 0 is
 * the start, 1 is the end) or the cursor, and each move is reported to the listener as a
 * percentage.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmulticam.R;
import com.alrivel.fnediting.util.TimeUtil;

import java.util.List;

public class FNRangeSeekBar extends View {

    /**
     * Set on a down event in cursor mode and cleared on up, so the rest of a cursor gesture stays
     * in the cursor branch of onTouchEvent even if editable is true.
     */
    private boolean dragging;
    private boolean editable;
    private boolean fixedRange;
    private float barHeight;
    /**
     * Pixel x of the playback cursor, measured from the view's left edge, so it includes
     * leftBound.
     */
    private float cursorX;
    /**
     * Same time unit as startTime and endTime; it is divided by 1000 before formatting, and a
     * value of -1 makes onDraw paint only the track.
     */
    private float duration;
    /**
     * leftBound and rightBound are the pixel ends of the track, inset from each view edge by
     * thumbHalfWidth in onMeasure.
     */
    private float leftBound;
    private float rightBound;
    private float startTime;
    private float endTime;
    /**
     * Vertical space above the bar that is kept for time labels; the text baseline sits at half of
     * it.
     */
    private float topOffset;
    /**
     * Thumb 0 is drawn to the left of its position and thumb 1 to the right, each thumbHalfWidth
     * pixels wide, so the range lies between their inner edges.
     */
    private float thumbHalfWidth;
    private float thumbHeight;
    private float trackLength;
    private FNRangeSeekBarListener listener;
    private int viewWidth;
    private int viewHeight;
    /**
     * -1 while no thumb is being dragged; onDraw also uses it to choose which time labels to show.
     */
    private int activeThumb = -1;
    private List<RangeThumb> thumbs;
    private Paint progressPaint;
    private Paint timeTextPaint;
    private Paint trackCenterPaint;
    private Paint trackPaint;
    private Paint trackShadowPaint;

    public FNRangeSeekBar(Context context) {
        super(context);
        initPaints();
    }

    public FNRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FNRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    // Returns the index of the thumb under the given x coordinate, or -1 if none
    private int findThumbAt(float f) {
        // The hit boxes mirror drawThumbs: for thumb 0 at 100 with thumbHalfWidth 40, any x from
        // 60 to 100 hits. If both boxes match, the later thumb in the list wins.
        int i = -1;
        if (!thumbs.isEmpty()) {
            for (int index = 0; index < thumbs.size(); index++) {
                if (this.thumbs.get(index).getIndex() == 0) {
                    if (f <= this.thumbs.get(index).getPosition() && f >= this.thumbs.get(index).getPosition() - this.thumbHalfWidth) {
                        i = this.thumbs.get(index).getIndex();
                    }
                } else if (this.thumbs.get(index).getIndex() == 1 && f >= this.thumbs.get(index).getPosition() && f <= this.thumbs.get(index).getPosition() + this.thumbHalfWidth) {
                    i = this.thumbs.get(index).getIndex();
                }
            }
        }
        return i;
    }

    /**
     * Every constructor calls this, because onMeasure and the draw methods need thumbHalfWidth,
     * thumbHeight and topOffset before the first layout.
     */
    private void initPaints() {
        this.topOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.editing_time_text_height);
        this.thumbs = RangeThumb.createThumbs(getResources());
        this.thumbHalfWidth = RangeThumb.getFirstThumbWidth(this.thumbs);
        this.thumbHeight = RangeThumb.getFirstThumbHeight(this.thumbs);
        this.trackPaint = new Paint();
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.track));
        this.trackCenterPaint = new Paint();
        this.trackCenterPaint.setAntiAlias(true);
        this.trackCenterPaint.setColor(ContextCompat.getColor(getContext(), R.color.track_center));
        this.trackShadowPaint = new Paint();
        this.trackShadowPaint.setAntiAlias(true);
        this.trackShadowPaint.setColor(ContextCompat.getColor(getContext(), R.color.track_shadow));
        this.timeTextPaint = new Paint();
        this.timeTextPaint.setAntiAlias(true);
        this.timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.time_text));
        // The size is in raw pixels and is not scaled for screen density.
        this.timeTextPaint.setTextSize(30.0f);
        this.progressPaint = new Paint();
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.track_progress));
    }

    private void drawTrack(Canvas canvas) {
        canvas.drawRect(new Rect((int) this.leftBound, (int) this.topOffset, (int) this.rightBound, (int) (this.topOffset + this.barHeight)), this.trackPaint);
    }

    private void updateThumbPositions() {
        // Before the first layout the track size is unknown, so this does nothing; onSizeChanged
        // calls it again once the width is set.
        if (this.viewWidth != 0) {
            for (RangeThumb rangeThumb : this.thumbs) {
                if (rangeThumb.getIndex() == 0) {
                    // Example: startTime 2500 with duration 10000 gives 25 percent; with
                    // trackLength 1000 and leftBound 40 the thumb lands at 290.
                    rangeThumb.setPercent((this.startTime * 100.0f) / this.duration);
                    rangeThumb.setPosition((this.trackLength * rangeThumb.getPercent()) / 100.0f + this.leftBound);
                } else {
                    rangeThumb.setPercent((this.endTime * 100.0f) / this.duration);
                    rangeThumb.setPosition((this.trackLength * rangeThumb.getPercent()) / 100.0f + this.leftBound);
                }
            }
            invalidate();
        }
    }

    private void drawTrackCenter(Canvas canvas) {
        canvas.drawRect(new Rect((int) this.leftBound, (int) (this.topOffset + ((this.barHeight / 2.0f) - 5.0f)), (int) this.rightBound, (int) (this.topOffset + ((this.barHeight / 2.0f) + 5.0f))), this.trackCenterPaint);
    }

    private void drawThumbs(Canvas canvas) {
        if (!this.thumbs.isEmpty()) {
            for (RangeThumb rangeThumb : this.thumbs) {
                if (rangeThumb.getIndex() == 0) {
                    canvas.drawBitmap(rangeThumb.getBitmap(), rangeThumb.getPosition() - this.thumbHalfWidth, this.topOffset, null);
                } else {
                    canvas.drawBitmap(rangeThumb.getBitmap(), rangeThumb.getPosition(), this.topOffset, null);
                }
            }
        }
    }

    private void drawShadow(Canvas canvas) {
        if (!this.thumbs.isEmpty()) {
            // Uses list positions 0 and 1 as start and end, and shades the span between the two
            // thumb positions.
            canvas.drawRect(new Rect((int) this.thumbs.get(0).getPosition(), (int) this.topOffset, (int) this.thumbs.get(1).getPosition(), (int) (this.topOffset + this.barHeight)), this.trackShadowPaint);
        }
    }

    private void drawThumbTime(Canvas canvas) {
        if (this.activeThumb == 0) {
            // Percent is turned back into time: 25 percent of 10000 is 2500, which is divided by
            // 1000 before formatting.
            canvas.drawText(TimeUtil.formatTime(TimeUtil.divide((this.thumbs.get(0).getPercent() / 100.0f) * this.duration, 1000.0f, 1)), this.thumbs.get(0).getPosition(), this.topOffset / 2.0f, this.timeTextPaint);
        } else if (this.activeThumb == 1) {
            // The end-thumb label is right-aligned to the thumb by subtracting its measured text
            // width, so it stays inside the range.
            canvas.drawText(TimeUtil.formatTime(TimeUtil.divide((this.thumbs.get(1).getPercent() / 100.0f) * this.duration, 1000.0f, 1)), this.thumbs.get(1).getPosition() - this.timeTextPaint.measureText(TimeUtil.formatTime(TimeUtil.divide((this.thumbs.get(1).getPercent() / 100.0f) * this.duration, 1000.0f, 1))), this.topOffset / 2.0f, this.timeTextPaint);
        }
    }

    private void drawCurrentTime(Canvas canvas) {
        // Converts cursorX back to a percent of the track: cursorX 290, leftBound 40 and
        // trackLength 1000 give 29 - 4 = 25 percent, which is 2500 of a 10000 duration.
        canvas.drawText(TimeUtil.formatTime(TimeUtil.divide(((((this.cursorX / this.trackLength) * 100.0f) - ((this.leftBound / this.trackLength) * 100.0f)) / 100.0f) * this.duration, 1000.0f, 1)), this.leftBound, this.topOffset / 2.0f, this.timeTextPaint);
    }

    private void computeRangeTimes(Canvas canvas) {
        float startMs = (this.thumbs.get(0).getPercent() / 100.0f) * this.duration;
        float endMs = (this.thumbs.get(1).getPercent() / 100.0f) * this.duration;
    }

    private void drawDuration(Canvas canvas) {
        // Right-aligned so the total-duration label ends at rightBound.
        canvas.drawText(TimeUtil.formatTime(TimeUtil.divide(this.duration, 1000.0f, 1)), this.rightBound - this.timeTextPaint.measureText(TimeUtil.formatTime(TimeUtil.divide(this.duration, 1000.0f, 1))), this.topOffset / 2.0f, this.timeTextPaint);
    }

    private void drawProgress(Canvas canvas) {
        // The cursor is a bar 10 pixels wide, centred on cursorX.
        canvas.drawRect(new Rect((int) (this.cursorX - 5.0f), (int) this.topOffset, (int) (this.cursorX + 5.0f), (int) (this.topOffset + this.barHeight)), this.progressPaint);
    }

    /**
     * With time = 2500, duration 10000 and trackLength 1000 the cursor sits at 250 + thumbHalfWidth.
     * The track offset is truncated to whole pixels first.
     */
    public void setCurrentTime(int time) {
        cursorX = (int) (time * 100 / duration * trackLength / 100.0f) + thumbHalfWidth;
        invalidate();
    }

    /**
     * editable controls whether the thumbs are drawn and can be dragged. fixedRange hides the range shadow.
     */
    public void setRangeMode(boolean editable, boolean fixedRange) {
        this.editable = editable;
        this.fixedRange = fixedRange;
        invalidate();
    }

    public float getDuration() {
        return duration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTrack(canvas);
        drawTrackCenter(canvas);
        if (this.duration != -1.0f) {
            computeRangeTimes(canvas);
            if (this.editable) {
                drawThumbs(canvas);
            }
            // While a thumb is dragged, its own time replaces the current-time and duration
            // labels.
            if (this.activeThumb == -1) {
                drawCurrentTime(canvas);
                drawDuration(canvas);
            } else {
                drawThumbTime(canvas);
            }
            drawProgress(canvas);
            // Drawn last, so the shaded range is painted over the thumbs and the cursor.
            if (!this.fixedRange) {
                drawShadow(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smallest width is the padding plus twice thumbHalfWidth; resolveSizeAndState fits
        // this request to the parent's spec.
        int resolveSizeAndState = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + ((int) (this.thumbHalfWidth * 2.0f)), widthMeasureSpec, 1);
        int resolveSizeAndState2 = resolveSizeAndState(((getPaddingBottom() + getPaddingTop()) + ((int) this.topOffset)) + ((int) this.thumbHeight), heightMeasureSpec, 1);
        setMeasuredDimension(resolveSizeAndState, resolveSizeAndState2);
        this.viewWidth = resolveSizeAndState;
        this.viewHeight = resolveSizeAndState2;
        // Example: a width of 1080 with thumbHalfWidth 40 gives trackLength 1000, leftBound 40 and
        // rightBound 1040; padding is not subtracted here.
        this.trackLength = this.viewWidth - (this.thumbHalfWidth * 2.0f);
        this.barHeight = this.thumbHeight;
        this.leftBound = this.thumbHalfWidth;
        this.rightBound = this.viewWidth - this.thumbHalfWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Thumb positions depend only on width, so a change in height alone leaves them as they
        // are.
        if (w != oldw) {
            updateThumbPositions();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        float x = motionEvent.getX();
        // In this branch touches move the playback cursor instead of a thumb.
        if (!this.editable || this.dragging) {
            // Claiming the down event and setting dragging makes later move and up events of this
            // gesture come back to this branch.
            if (action == MotionEvent.ACTION_DOWN) {
                if (x < this.thumbs.get(0).getPosition() && x > this.thumbs.get(1).getPosition()) {
                    return false;
                }
                this.dragging = true;
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // listener is called without a null check, so setOnRangeSeekBarListener must run
                // before the user can touch the view.
                this.listener.onTouchEnd();
                this.dragging = false;
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // The cursor is clamped to the range between the two thumb positions.
                if (x <= this.thumbs.get(0).getPosition()) {
                    this.cursorX = this.thumbs.get(0).getPosition();
                } else if (x >= this.thumbs.get(1).getPosition()) {
                    this.cursorX = this.thumbs.get(1).getPosition();
                } else {
                    this.cursorX = x;
                }
                // Index -1 tells the listener this is the cursor; the percent is measured from the
                // track start, not from the view edge.
                this.listener.onProgressChanged(this, -1, ((this.cursorX / this.trackLength) * 100.0f) - ((this.leftBound / this.trackLength) * 100.0f));
                invalidate();
                return true;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Returning false when no thumb is hit means the view gets no more events for this
            // gesture.
            this.activeThumb = findThumbAt(x);
            if (this.activeThumb == -1) {
                return false;
            }
            // Gives the baseline that each move event uses to compute its delta.
            this.thumbs.get(this.activeThumb).setLastTouchX(x);
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            // Clearing the active thumb brings back the current-time and duration labels on the
            // next draw.
            this.activeThumb = -1;
            invalidate();
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Holds a valid index here, because a thumb gesture only continues when the down event
            // found a thumb.
            RangeThumb thumb = this.thumbs.get(this.activeThumb);
            float delta = x - thumb.getLastTouchX();
            float newPosition = thumb.getPosition() + delta;
            // A thumb only moves while it keeps the minimum gap to the other thumb
            if (this.activeThumb == 0) {
                // Clamps the thumb to the track end; lastTouchX is not updated, so the next delta
                // is still measured from the last accepted touch.
                if (newPosition <= this.leftBound) {
                    thumb.setPosition(this.leftBound);
                    thumb.setPercent(((thumb.getPosition() / this.trackLength) * 100.0f) - ((this.leftBound / this.trackLength) * 100.0f));
                } else if (!(this.thumbs.get(1).getPosition() - newPosition <= this.trackLength * (50000.0f / this.duration) / 100.0f)) {
                    thumb.setPosition(thumb.getPosition() + delta);
                    thumb.setPercent(((thumb.getPosition() / this.trackLength) * 100.0f) - ((this.leftBound / this.trackLength) * 100.0f));
                    // Updated only when a move is accepted, so a blocked drag keeps adding up its
                    // delta from the last accepted point.
                    thumb.setLastTouchX(x);
                }
            } else if (this.activeThumb == 1) {
                if (newPosition >= this.rightBound) {
                    thumb.setPosition(this.rightBound);
                    thumb.setPercent(((thumb.getPosition() / this.trackLength) * 100.0f) - ((this.leftBound / this.trackLength) * 100.0f));
                } else if (!(newPosition - this.thumbs.get(0).getPosition() <= this.trackLength * (50000.0f / this.duration) / 100.0f)) {
                    thumb.setPosition(thumb.getPosition() + delta);
                    thumb.setPercent(((thumb.getPosition() / this.trackLength) * 100.0f) - ((this.leftBound / this.trackLength) * 100.0f));
                    thumb.setLastTouchX(x);
                }
            }
            // Called on every move, even when the thumb was blocked and its percent did not
            // change.
            this.listener.onProgressChanged(this, this.activeThumb, thumb.getPercent());
            invalidate();
            return true;
        }
        return false;
    }

    public void setDuration(float f) {
        // Each of the three time setters recomputes both thumbs, so they can be called in any
        // order once the view is laid out.
        duration = f;
        updateThumbPositions();
    }

    public void setEndTime(float f) {
        endTime = f;
        updateThumbPositions();
    }

    public void setOnRangeSeekBarListener(FNRangeSeekBarListener fNRangeSeekBarListener) {
        listener = fNRangeSeekBarListener;
    }

    public void setStartTime(float f) {
        startTime = f;
        updateThumbPositions();
    }

    public void setTrackPosition(float f) {
        // f is in the duration's unit: f 5000 with duration 10000 and trackLength 1000 puts the
        // cursor at 500 + thumbHalfWidth, after the track offset is truncated to whole pixels.
        cursorX = (int) (trackLength * (f * 100.0f / duration) / 100.0f) + thumbHalfWidth;
        invalidate();
    }
}
