/*
 * Regroups the items of a flat SelectableAdapter into rows shown by an inner ListView held in this
 * FrameLayout: each header item gets a row of its own, and the other items fill rows of up to
 * numColumns cells. The inner GridAdapter rebuilds the shared rows list and its header flags in
 * notifyDataSetChanged, and getView turns each row into a horizontal LinearLayout of cells sized
 * from the view width and sideRatio. Scroll callbacks map row positions back to item positions for
 * the outer scroll listener and drive a sticky header view drawn over the list. Changes in the
 * wrapped adapter reach the rows through the registered DataSetObserver.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlavik.fnmulticam.media.TouchTracker;

import java.util.ArrayList;

/**
 *  This class implements a custom list view like a grid. Each subview in {@link GridListView} may has different size.
 */
public class GridListView extends FrameLayout implements AbsListView.OnScrollListener {
    /**
     * Created once when the class loads, so the inner ListView of every instance gets this same
     * ID.
     */
    private static final int listViewId = TouchTracker.generateId();

    private ListView listView;
    private View headerView;
    /**
     * Row position of the sticky header now bound, or -1 when none; the observer resets it so the
     * header is bound again after the data changes.
     */
    private int headerPosition;
    private boolean headerActive;
    private boolean headerScrolled;
    private boolean deferPosting;
    private SelectableAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AbsListView.OnScrollListener scrollListener;
    private int numColumns;
    /**
     * Each entry holds the flat adapter positions shown in one list row, in order; its index is
     * the ListView position. Only GridAdapter.notifyDataSetChanged fills it.
     */
    private ArrayList<ArrayList<Integer>> rows;
    /**
     * Height-to-width ratio of non-header cells; for example a width of 200 and a ratio of 1.5
     * give a height of 300.
     */
    private float sideRatio;
    private GridAdapter gridAdapter;
    private DataSetObserver dataSetObserver;

    public GridListView(Context context) {
        super(context);

        this.headerPosition = -1;
        this.headerActive = false;
        this.headerScrolled = false;
        // Only the first header update is posted to the message queue; postOrRun clears this so
        // later updates run at once.
        this.deferPosting = true;
        this.numColumns =1;
        this.rows = new ArrayList<>();
        this.sideRatio = 1F;

        this.dataSetObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                // Forces updateStickyHeader to bind the header again, since rows may have moved.
                headerPosition = -1;
                if (gridAdapter != null) {
                    // Rebuilds rows from the changed adapter before the ListView is told to
                    // redraw.
                    gridAdapter.notifyDataSetChanged();
                }

                super.onChanged();
            }
        };

        this.initListView(context, null, 0);
    }

    /**
     * position is the first visible row and itemCount the number of visible rows, as passed to
     * onScroll. The method finds the nearest header row at or above position and shows it in
     * headerView. It also finds a header directly below position and pushes headerView up as that
     * row's top nears it.
     */
    private void updateStickyHeader(int position, final int itemCount) {
        // Nothing to do without an adapter or with less than two visible rows.
        if (this.gridAdapter != null && itemCount > 1) {
            int stickyPosition = -1;
            int nextHeaderPosition = -1;

            // Find the position of section header.
            for(int i = position + 1; i >= 0; --i) {
                if (this.gridAdapter.isHeader(i)) {
                    if (nextHeaderPosition == -1 && position < i) {
                        // Remember the header right below the position.
                        nextHeaderPosition = i;
                        continue;
                    }

                    // We have find the header. Exit the loop.
                    stickyPosition = i;
                    break;
                }
            }

            if (stickyPosition != -1) {
                // Show the header if it is hidden or has changed.
                if (!this.headerActive || this.headerPosition != stickyPosition) {
                    this.headerPosition = stickyPosition;
                    this.headerActive = true;

                    final int headerIndex = stickyPosition;
                    // The runnable captures headerIndex, so later changes to headerPosition do not
                    // affect it.
                    postOrRun(new Runnable() {

                        @Override
                        public void run() {
                            // Update the header view.
                            if (gridAdapter != null) {
                                boolean addHeader = (headerView == null);
                                // The current header view is reused as convertView, so the wrapped
                                // adapter can rebind it.
                                headerView = gridAdapter.getView(headerIndex, headerView, null);
                                if (headerView != null) {
                                    // Set the size of header.
                                    headerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    headerView.setVisibility(View.VISIBLE);

                                    // First time for using the header view?
                                    if (addHeader) {
                                        // Added only once; being added after the list, it draws on
                                        // top of it.
                                        addView(headerView);
                                    }
                                }
                            }
                        }

                    });
                }

                final View header = this.headerView;
                if (header != null) {
                    // Is the next header right below the first visible row?
                    if (nextHeaderPosition - 1 == position) {
                        final View firstView = this.listView.getChildAt(1);
                        int firstTop = firstView.getTop();
                        int headerHeight = header.getHeight();
                        // With a header height of 60 and firstTop of 40, top is -20, so the header
                        // content is scrolled up by 20 pixels.
                        int top = firstTop < headerHeight ? firstTop - headerHeight : 0;

                        // Move up the header view.
                        if (top < 0) {
                            this.headerScrolled = true;
                            header.scrollTo(0, Math.abs(top));
                            // Returning here keeps headerScrolled set, so the reset below is
                            // skipped while the push continues.
                            return;
                        }
                    }

                    // Is the header scrolled?
                    if (this.headerScrolled) {
                        // Restores the header once the next header no longer overlaps it.
                        this.headerScrolled = false;
                        header.scrollTo(0, 0);
                    }
                }
            } else if (this.headerActive) {
                // Hide the header view.
                this.headerActive = false;
                if (this.headerView != null) {
                    // Reached when no header lies at or above the first visible row.
                    this.headerView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initListView(Context context, AttributeSet attrs, int defStyle) {
        // The constructor passes null attributes and style 0.
        this.listView = new ListView(context, attrs, defStyle);
        this.listView.setId(GridListView.listViewId);
        this.headerActive = false;
        // The list reports scrolling here first, so the events can be mapped to item positions.
        this.listView.setOnScrollListener(this);
        // Added before any header view, so the header draws above the list.
        super.addView(this.listView);
    }

    /**
     * The first call runs r after the current message through post(); each later call runs it
     * synchronously.
     */
    private void postOrRun(Runnable r) {
        if (this.deferPosting) {
            this.deferPosting = false;
            this.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Returns the view for the given position.
     * @param index The position of item in the grid list
     * @return The instance of {@link View}.
     */
    public View getItemView(int index) {
        // Counts only visible cells of the row views now attached, from the first attached row. It
        // returns null when index is past them. With 3 and 2 visible cells, index 4 gives count 3,
        // then count 5 and j = 2 - (5 - 4) = 1.
        View v = null;
        int count = 0;

        // i: y position
        for (int i = 0; i < this.listView.getChildCount(); ++i) {
            LinearLayout row = (LinearLayout)this.listView.getChildAt(i);
            int childCount = 0;
            for (int k = 0; k < row.getChildCount(); ++k) {
                if (row.getChildAt(k).getVisibility() != View.GONE) {
                    ++childCount;
                }
            }
            count += childCount;

            // j: x position
            if (index < count) {
                // Visible cells come first in a row because getView hides only trailing ones, so j
                // indexes the right child.
                int j = childCount - (count - index);
                v = row.getChildAt(j);
                break;
            }
        }

        return v;
    }

    public ListAdapter getAdapter() {
        return this.listView.getAdapter();
    }

    public int getCount() {
        // Counts flat items, not rows.
        return this.adapter == null ? 0 : this.adapter.getCount();
    }

    public int getFirstVisiblePosition() {
        // Maps the first visible row to its first item position; with no rows it returns the
        // ListView position unchanged.
        return this.rows.size() > 0 ? this.rows.get(this.listView.getFirstVisiblePosition()).get(0) : this.listView.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        // The last item of the last visible row; -1 when no row is shown.
        int last = this.listView.getLastVisiblePosition();
        if (last > -1 && this.rows.size() > 0 ) {
            ArrayList<Integer> lastRow = this.rows.get(last);
            return lastRow.get(lastRow.size() - 1);
        }

        return last;
    }

    /**
     * Get the count of view which in the listview.
     * @return The number of item views in the {@link #listView}
     */
    public int getListChildCount() {
        // Sums the non-GONE cells across the attached rows, which is usually fewer than
        // getCount().
        int count = 0;
        for (int i = 0; i < this.listView.getChildCount(); ++i) {
            LinearLayout row = (LinearLayout)this.listView.getChildAt(i);
            for (int k = 0; k < row.getChildCount(); ++k) {
                if (row.getChildAt(k).getVisibility() != View.GONE) {
                    ++count;
                }
            }
        }

        return count;
    }

    public int getNumColumns() {
        return this.numColumns;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState carries these keys, which must match the ones
        // written there.
        if (state instanceof Bundle) {
            Bundle b = (Bundle)state;
            this.listView.onRestoreInstanceState(b.getParcelable("listState"));
            state = b.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("superState", super.onSaveInstanceState());
        // Saves the inner list state, such as its scroll position, next to the frame's own state.
        b.putParcelable("listState", this.listView.onSaveInstanceState());
        return b;
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Scrolling listener in UI level?
        if (this.scrollListener != null) {
            // The item count may not match the count at UI level(ListView).
            int scrollItem = firstVisibleItem;
            // Rows hold different numbers of items, so the outer listener receives item counts,
            // not row counts.
            int scrollCount = 0;
            if (this.rows.size() > 0) {
                scrollItem = this.rows.get(this.listView.getFirstVisiblePosition()).get(0);
            }

            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
                // For visible rows 2 and 3 holding 3 and 1 items, scrollCount is 4.
                scrollCount += this.rows.get(i).size();
            }

            this.scrollListener.onScroll(view, scrollItem, scrollCount, this.getCount());
        }

        // The sticky header is updated whether or not an outer listener is set.
        this.updateStickyHeader(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setAdapter(SelectableAdapter adapter) {
        if (this.adapter != null) {
            // Stops the old adapter's changes from rebuilding rows once it is replaced.
            this.adapter.unregisterDataSetObserver(this.dataSetObserver);
        }

        this.adapter = adapter;

        if (adapter != null) {
            this.gridAdapter = new GridAdapter();
            this.listView.setAdapter(this.gridAdapter);
            // Builds rows from the new adapter; before this the new GridAdapter reports zero rows.
            this.gridAdapter.notifyDataSetChanged();
            adapter.registerDataSetObserver(this.dataSetObserver);
        } else {
            this.gridAdapter = null;
            this.listView.setAdapter(null);
        }
    }

    public void setCacheColorHint(int color) {
        this.listView.setCacheColorHint(color);
    }

    public void setDividerHeight(int height) {
        this.listView.setDividerHeight(height);
    }

    public void setNumColumns (int numColumns) {
        // Values below 1 are ignored, so the division by numColumns in getView never sees zero.
        if (numColumns >= 1) {
            this.numColumns = numColumns;
            if (this.gridAdapter != null) {
                // Regroups the items into rows of the new width.
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        // Read when getView binds a row, so it takes effect as rows are next bound.
        this.itemClickListener = l;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        this.itemLongClickListener = l;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.scrollListener = l;
    }

    public void setSelection(int position) {
        // Takes a flat item position and selects the row that holds it; with 3 columns and no
        // headers, position 7 selects row 2. If no row holds it, position is used as a row index.
        for (int i = 0; i < this.rows.size(); ++i) {
            ArrayList<Integer> rowList = this.rows.get(i);
            if (rowList.contains(position)) {
                this.listView.setSelection(i);
                return;
            }
        }

        this.listView.setSelection(position);
    }

    public void setSelector(int selector) {
        this.listView.setSelector(selector);
    }

    public void setSideRatio(float ratio) {
        // Zero and negative ratios are ignored.
        if (!(ratio <= 0F)) {
            this.sideRatio = ratio;
            if (this.gridAdapter != null) {
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    private class GridAdapter extends SelectableAdapter {
        /**
         * Runs parallel to rows: true where the row holds a single header item.
         */
        private ArrayList<Boolean> sectionFlags;

        GridAdapter() {
            this.sectionFlags = new ArrayList<Boolean>();
        }

        @Override
        public boolean isHeader(int position) {
            // position must be a valid row index, or get throws.
            return this.sectionFlags.get(position);
        }

        @Override
        public int getCount() {
            return adapter == null ? 0 : rows.size();
        }

        @Override
        public Object getItem(int position) {
            return adapter == null ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter == null ? 0 : adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (adapter == null) {
                convertView = null;
            } else {
                // A recycled row is a LinearLayout made here, whose default horizontal orientation
                // puts cells side by side.
                LinearLayout v = (LinearLayout)convertView;
                if (v == null) {
                    v = new LinearLayout(getContext());
                }

                ArrayList<Integer> rowList = rows.get(position);
                // Also covers extra children left from a wider layout, so they get hidden below.
                int maxIndex = Math.max(numColumns, v.getChildCount());

                // Fill each column by it's index.
                for (int index = 0; index < maxIndex; ++index) {
                    if (index < rowList.size()) {
                        View itemView;
                        final int itemPosition = rowList.get(index);
                        if (v.getChildCount() > index) {
                            // Rebinds the existing cell, then replaces it at the same index in
                            // case the adapter returned a different view.
                            itemView = adapter.getView(itemPosition, v.getChildAt(index), null);
                            itemView.setEnabled(adapter.isEnabled(itemPosition));
                            // Shows again a cell hidden by an earlier, shorter row.
                            itemView.setVisibility(View.VISIBLE);
                            v.removeViewAt(index);
                            v.addView(itemView, index);
                        } else {
                            itemView = adapter.getView(itemPosition, null, null);
                            itemView.setEnabled(adapter.isEnabled(itemPosition));
                            v.addView(itemView);
                        }

                        if (this.isHeader(position)) {
                            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        } else {
                            // For a width of 1080 and 4 columns each cell is 270 wide and 270 *
                            // sideRatio high.
                            int width = getWidth() / numColumns;
                            int height = (int)(width * sideRatio);
                            itemView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                        }

                        if (itemClickListener != null) {
                            itemView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Reports the flat item position, not the row, with the inner
                                    // ListView as the parent.
                                    itemClickListener.onItemClick(listView, v, itemPosition, GridAdapter.this.getItemId(itemPosition));
                                }

                            });
                        }

                        if (itemLongClickListener != null) {
                            itemView.setOnLongClickListener(new OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    return itemLongClickListener.onItemLongClick(listView, v, itemPosition, GridAdapter.this.getItemId(itemPosition));
                                }

                            });
                        }
                    } else {
                        // Hide the unused item views.
                        if (index < v.getChildCount()) {
                            // Kept but hidden so it can be reused when the row is rebound with
                            // more items.
                            v.getChildAt(index).setVisibility(View.GONE);
                        }
                    }
                }

                convertView = v;
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            if (adapter != null) {
                // With 3 columns and items H a b c d H e, where H is a header, the rows become
                // [H], [a,b,c], [d], [H], [e] with flags true, false, false, true, false.
                rows.clear();
                this.sectionFlags.clear();

                ArrayList<Integer> row = new ArrayList<Integer>();
                for (int index = 0; index < adapter.getCount(); ++index) {
                    if (adapter.isHeader(index)) {
                        // Add another new row for the header
                        if (row.size() > 0) {
                            // Closes the partial row before the header so a header never shares a
                            // row.
                            rows.add(row);
                            this.sectionFlags.add(false);
                            row = new ArrayList<Integer>();
                        }

                        // Insert current selectable item(header)
                        row.add(index);
                        rows.add(row);
                        this.sectionFlags.add(true);
                        row = new ArrayList<Integer>();
                    } else {
                        // A row closes when its numColumns-th item is added; with one column each
                        // item closes its row at once.
                        if (row.size() == numColumns - 1) {
                            // Add a new row if current row is full
                            row.add(index);
                            rows.add(row);
                            this.sectionFlags.add(false);
                            row = new ArrayList<Integer>();
                        } else {
                            row.add(index);
                        }
                    }
                }

                // Flushes the last partial row.
                if (row.size() > 0) {
                    rows.add(row);
                    this.sectionFlags.add(false);
                }
            }

            // Runs after the rebuild, so the ListView reads the new row list.
            super.notifyDataSetChanged();
        }
    }
}
