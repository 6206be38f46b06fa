/*
 * Horizontal list that lays adapter views out side by side, each getWidth()/visibleCount wide, and
 * scrolls them by drag, fling or smoothScrollTo. Gesture callbacks and the Scroller only change
 * scrollPosition and request a layout. onLayout then clamps scrollPosition to 0..maxScroll and
 * moves children that leave the view into a recycler queue. It fills gaps from the adapter using
 * recycled views, shifts every child by the difference and stores the result in startX. The
 * children's adapter positions are tracked by firstPosition and lastPosition. Data changes arrive
 * through a DataSetObserver, and fields shared by gestures and layout are guarded by the view's
 * monitor.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class FrameListView extends AdapterView<ListAdapter> {
    protected ListAdapter adapter;
    /**
     * Scroll offset applied by the last layout; getStartX, getEndX, isAtStart, isAtEnd and the
     * scroll listener read this rather than the pending scrollPosition.
     */
    protected int startX;
    /**
     * Requested scroll offset, changed by drags, flings and smoothScrollTo and consumed by
     * onLayout, which clamps it and copies it into startX.
     */
    protected int scrollPosition;
    protected Scroller scroller;
    public boolean enabled = true;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Compares raw screen coordinates with the child's on-screen bounds, so the test does not
        // depend on this view's own position or scroll.
        private boolean isViewTouched(MotionEvent e, View child) {
            final Rect childRect = new Rect();
            final int[] location = new int[2];
            child.getLocationOnScreen(location);
            final int left = location[0];
            final int right = left + child.getWidth();
            final int top = location[1];
            childRect.set(left, top, right, top + child.getHeight());
            return childRect.contains((int) e.getRawX(), (int) e.getRawY());
        }

        // Stops any running fling so a touch halts momentum; returning true marks the down as
        // handled, so the detector follows the rest of the gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            return stopFling(e);
        }

        // Flings go through the protected fling method, so a subclass can change how they run.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return FrameListView.this.fling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Child i holds adapter position firstPosition + 1 + i, because firstPosition is the
            // index just before the first child; the same mapping is used for taps below.
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (isViewTouched(e, child)) {
                    if (itemLongClickListener != null)
                        itemLongClickListener.onItemLongClick(FrameListView.this, child, firstPosition + 1 + i, adapter.getItemId(i + (firstPosition + 1)));
                    break;
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging the finger left gives a
            // positive value and moves toward later items.
            synchronized (FrameListView.this) {
                scrollPosition += (int) distanceX;
            }
            requestLayout();
            // startX still holds the offset of the last layout here, because requestLayout only
            // schedules the pass that applies scrollPosition.
            if (scrollListener != null)
                scrollListener.onScrollChanged(FrameListView.this, startX, startX + getWidth());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (isViewTouched(e, child)) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(FrameListView.this, child, firstPosition + 1 + i, adapter.getItemId(firstPosition + 1 + i));
                    if (itemSelectedListener != null)
                        itemSelectedListener.onItemSelected(FrameListView.this, child, firstPosition + 1 + i, adapter.getItemId(firstPosition + 1 + i));
                    break;
                }
            }
            return true;
        }
    };
    private GestureDetector gestureDetector;
    /**
     * Adapter index just before the first child; fillLeft stops once it reaches -1, meaning no
     * earlier item is left to add.
     */
    private int firstPosition = -1;
    /**
     * Adapter index just after the last child, which is the next item fillRight will add.
     */
    private int lastPosition = 0;
    /**
     * Largest allowed scroll offset; it is unbounded until fillRight adds the adapter's last item,
     * and then set so that item's right edge meets the view's right edge.
     */
    private int maxScroll = Integer.MAX_VALUE;
    /**
     * x of the first child's left edge before the current shift; fillLeft and
     * removeOffscreenChildren move it by the width of each child they add or remove.
     */
    private int leftOffset = 0;
    /**
     * Both must be set by the caller: visibleCount divides the width in addAndMeasureChild and
     * isAtEnd, so zero throws ArithmeticException, and totalCount is read only by isAtEnd.
     */
    private int visibleCount, totalCount;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnItemSelectedListener itemSelectedListener;
    /**
     * Views taken out by removeOffscreenChildren, handed back to the adapter as convertView when
     * new children are added.
     */
    private Queue<View> recycler = new LinkedList<View>();
    private FrameListListener scrollListener;
    /**
     * If the adapter's data changed, the next layout resets everything
     */
    private boolean dataChanged = false;
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (FrameListView.this) {
                // Only flagged here; the next onLayout rebuilds the children but keeps the scroll
                // offset.
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, this also drops the scroll offset and returns to the first item.
            clearAndReset();
            invalidate();
            requestLayout();
        }
    };

    public FrameListView(Context context) {
        super(context);
        resetState();
    }

    /**
     * Appends items after the current right edge until that edge, shifted by dx, reaches the view
     * width or the items run out. Example: width 600, visibleCount 6 and four items from startX 0
     * give a right edge of 400 after the last one, so maxScroll = 0 + 400 - 600 = -200, clamped to
     * 0, and the list cannot scroll.
     */
    private void fillRight(int rightEdge, final int dx) {
        while (rightEdge + dx < getWidth() && lastPosition < adapter.getCount()) {
            View child = adapter.getView(lastPosition, recycler.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();

            if (lastPosition == adapter.getCount() - 1)
                maxScroll = startX + rightEdge - getWidth();

            if (maxScroll < 0) {
                maxScroll = 0;
            }
            lastPosition++;
        }
    }

    /**
     * Children without LayoutParams get MATCH_PARENT, but measuring forces exactly
     * getWidth()/visibleCount by the full height in every case; with width 600 and visibleCount 6,
     * each child is 100 wide.
     */
    private void addAndMeasureChild(final View child, final int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        final int itemWidth = getWidth() / visibleCount;
        child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Fills the right side first, then the left; with no children, both edges start at 0.
     */
    private void fillChildren(final int dx) {
        final View rightChild = getChildAt(getChildCount() - 1);
        final int rightEdge = rightChild != null ? rightChild.getRight() : 0;
        fillRight(rightEdge, dx);

        final View leftChild = getChildAt(0);
        final int leftEdge = leftChild != null ? leftChild.getLeft() : 0;
        fillLeft(leftEdge, dx);
    }

    /**
     * Prepends earlier items at index 0 while the shifted left edge is still inside the view. Each
     * added width also moves leftOffset left, so positionChildren starts from the new first child.
     */
    private void fillLeft(int leftEdge, final int dx) {
        while (leftEdge + dx > 0 && firstPosition >= 0) {
            View child = adapter.getView(firstPosition, recycler.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            firstPosition--;
            leftOffset -= child.getMeasuredWidth();
        }
    }

    /**
     * Returns to the first item with an unbounded maxScroll; a fresh Scroller and GestureDetector
     * are created, so any running fling is dropped.
     */
    private synchronized void resetState() {
        firstPosition = -1;
        lastPosition = 0;
        leftOffset = startX = scrollPosition = 0;
        maxScroll = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Removes children that will be fully off screen after shifting by dx and queues them for
     * reuse. Removals on the left add their width to leftOffset and advance firstPosition;
     * removals on the right step lastPosition back so fillRight can add those items again.
     */
    private void removeOffscreenChildren(final int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            leftOffset += child.getMeasuredWidth();
            recycler.offer(child);
            removeViewInLayout(child);
            firstPosition++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycler.offer(child);
            removeViewInLayout(child);
            lastPosition--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private synchronized void clearAndReset() {
        resetState();
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Adds dx to leftOffset and lays the children out one after another from there, each at its
     * measured size; a child's right padding becomes a gap before the next one.
     */
    private void positionChildren(final int dx) {
        if (getChildCount() > 0) {
            leftOffset += dx;
            int left, right = leftOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                left = right;
                right = left + child.getMeasuredWidth();
                child.layout(left, 0, right, child.getMeasuredHeight());
                right += child.getPaddingRight();
            }
        }
    }

    /**
     * Animates from the current request to x; the movement happens across layout passes, which
     * onLayout keeps posting while the Scroller runs.
     */
    public synchronized void smoothScrollTo(final int x) {
        scroller.startScroll(scrollPosition, 0, x - scrollPosition, 0);
        requestLayout();
    }

    public boolean isAtEnd() {
        // Compares the visible right edge with the width of totalCount items: with width 600,
        // visibleCount 6 and totalCount 10, items are 100 wide, so the end is reached at startX
        // 400.
        final int itemWidth = getWidth() / visibleCount;
        return startX + getWidth() >= itemWidth * totalCount;
    }

    protected boolean stopFling(MotionEvent e) {
        scroller.forceFinished(true);
        return true;
    }

    protected boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (FrameListView.this) {
            // Velocity is negated because a leftward fling (negative velocity) must raise the
            // scroll offset; the fling is bounded to 0..maxScroll.
            scroller.fling(scrollPosition, 0, (int) -velocityX, 0, 0, maxScroll, 0, 0);
        }
        requestLayout();

        return true;
    }

    public boolean isAtStart() {
        return startX == 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Non-short-circuit | so the gesture detector sees every event, even one a child already
        // handled.
        return super.dispatchTouchEvent(ev) | gestureDetector.onTouchEvent(ev);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    public int getEndX() {
        return startX + getWidth();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    public int getStartX() {
        return startX;
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null)
            return;

        // Rebuilds all children from the adapter while keeping the last applied offset.
        if (dataChanged) {
            int oldCurrentX = startX;
            resetState();
            removeAllViewsInLayout();
            scrollPosition = oldCurrentX;
            dataChanged = false;
        }

        // Takes the Scroller's current value while a fling or smoothScrollTo is in progress.
        if (scroller.computeScrollOffset()) {
            scrollPosition = scroller.getCurrX();
        }

        // Clamping also stops the Scroller, so a fling that hits either end does not keep posting
        // layouts.
        if (scrollPosition <= 0) {
            scrollPosition = 0;
            scroller.forceFinished(true);
        }
        if (scrollPosition >= maxScroll) {
            scrollPosition = maxScroll;
            scroller.forceFinished(true);
        }
        // dx is how far the children move: going from startX 100 to scrollPosition 130 gives dx
        // -30, which shifts every child 30 pixels left.
        final int dx = startX - scrollPosition;

        removeOffscreenChildren(dx);
        fillChildren(dx);
        positionChildren(dx);

        startX = scrollPosition;

        // Posting schedules the next animation step after this pass completes, rather than during
        // it.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        // The new adapter must not be null, because the observer is registered on it directly; the
        // old one is unregistered first so its changes stop resetting this view.
        this.adapter.registerDataSetObserver(dataObserver);
        clearAndReset();
    }

    public void setOnHorizontalRangeSeekBarListViewListener(FrameListListener l) {
        this.scrollListener = l;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

}
