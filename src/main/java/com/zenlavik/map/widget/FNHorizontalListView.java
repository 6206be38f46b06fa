/*
 * Builds one child per adapter item, with no recycling, and lays the children out left to right,
 * shifted by a scroll offset. Every setAdapter call and every adapter change discards and rebuilds
 * all children. Dragging past the touch slop moves the offset; a lift without a drag goes to
 * performItemClick for the child under the finger.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows an adapter's views side by side at the list's height and scrolls them sideways by
 * dragging. A tap on an item that does not take clicks itself goes to the item click listener.
 * selectMode is read by the owner to tell selecting items from opening them.
 */
public class FNHorizontalListView extends AdapterView<ListAdapter> {
    /**
     * Nothing in this class reads or changes it.
     */
    public boolean selectMode;
    private ListAdapter adapter;
    /**
     * Pixels scrolled from the left end; onLayout clamps it before use.
     */
    private int scrollX;
    private float downX;
    private boolean dragging;
    private final int touchSlop;
    /**
     * Refilling keeps scrollX, so the view stays scrolled and is clamped at the next layout.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public FNHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts at the left end.
        scrollX = 0;
        fill();
    }

    private void fill() {
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            // Children without params get wrap-content width and full height; addViewInLayout
            // skips per-child layout requests, so the one requestLayout below covers them all.
            addViewInLayout(child, -1, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            // A fixed width is measured exactly; WRAP_CONTENT and MATCH_PARENT are negative, so
            // both measure the child at its natural width.
            child.measure(width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
        }
        // With 1000 px of content in a 400 px view, an offset of 700 becomes 600; content narrower
        // than the view forces 0.
        scrollX = Math.max(0, Math.min(scrollX, total - (right - left)));
        int x = -scrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true once movement passes the slop takes the gesture from the children and
        // sends the rest to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    // downX moves with each step, so only new movement scrolls: a finger going
                    // from 300 to 280 adds 20 and moves the content left.
                    scrollX += (int) (downX - event.getX());
                    downX = event.getX();
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Child bounds already include the scroll shift, so the raw x finds the item under
                // the finger.
                for (int i = 0; !dragging && i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                    }
                }
                break;
        }
        // Always true, so the gesture keeps coming here once it starts.
        return true;
    }
}
