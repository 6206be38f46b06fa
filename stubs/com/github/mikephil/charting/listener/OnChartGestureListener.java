package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Stand-in for MPAndroidChart's OnChartGestureListener, with the short names the app implements.
 * The stand-in charts call the gesture's start, its end and a single tap.
 */
public interface OnChartGestureListener {
    /** onChartGestureStart. */
    void a(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** onChartGestureEnd. */
    void b(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** onChartLongPressed. */
    void a(MotionEvent me);

    /** onChartDoubleTapped. */
    void b(MotionEvent me);

    /** onChartSingleTapped. */
    void c(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** onChartScale. */
    void a(MotionEvent me, float scaleX, float scaleY);

    /** onChartTranslate. */
    void b(MotionEvent me, float dX, float dY);
}
