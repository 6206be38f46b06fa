/*
 * Wraps a ListView in a FrameLayout and overlays a pinned header showing the last header row at or
 * above the top of the list. Each scroll callback goes first to an optional outside listener. It
 * is then used to pick the current header through the adapter's isHeader, rebind the overlay with
 * getView, and slide the overlay up as the next header approaches. List setters, getters and saved
 * state are delegated to the inner list.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlavik.fnmulticam.media.TouchTracker;

public class FNListView extends FrameLayout implements AbsListView.OnScrollListener {

	/**
	 * Assigned once for the class and shared by every instance's inner list.
	 */
	private final static int listViewId = TouchTracker.generateId();

	/**
	 * Adapter position currently bound to the overlay; it is reset to -1 by a data change.
	 */
	private int headerPosition = -1;
	private boolean headerShown = false;
	/**
	 * True while the overlay is scrolled up by the approaching next header.
	 */
	private boolean headerOffsetApplied = false;

	/**
	 * Cleared by the first runWhenReady call.
	 */
	private boolean awaitingLayout = true;

	private ListView listView;
	private View headerView;

	private AbsListView.OnScrollListener scrollListener;

	@SuppressWarnings("rawtypes")
	private SelectableAdapter stickyAdapter;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Forgetting the position makes the next scroll rebind the overlay with fresh data,
			// even if the header position is unchanged.
			headerPosition = -1;
			super.onChanged();
		};
	};

	public FNListView(Context context) {
		super(context);
		initListView(context, null, 0);
	}

	public FNListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListView(context, attrs, 0);
	}

	public FNListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListView(context, attrs, defStyle);
	}

	@SuppressWarnings("rawtypes")
	private void updateStickyHeader(final int firstVisiblePos,
			int numVisibleItems) {
		if (stickyAdapter == null) {
			return;
		}
		// With one visible item or none, nothing changes and the overlay keeps its last state.
		if (numVisibleItems > 1) {
			int stickyPos = -1;
			int nextStickyPos = -1;
			// scan back from the item after the first visible one: a header there is
			// the next header, the first one at or before the first visible item is the current one
			int pos = firstVisiblePos + 1;
			// Example: with headers at 0 and 5 and position 4 first, 5 becomes nextStickyPos, the
			// scan stops at 0, and 0 is pinned. With 5 first, the scan stops at 5 and there is no
			// next header. If no header is found, pos ends at -1.
			while (pos >= 0) {
				if (stickyAdapter.isHeader(pos)) {
					if (nextStickyPos != -1 || firstVisiblePos >= pos) {
						break;
					}
					nextStickyPos = pos;
				}
				--pos;
			}
			stickyPos = pos;

			if (stickyPos != -1) {
				// The overlay is rebound only when it first appears or moves to another header
				// position.
				if (!headerShown || headerPosition != stickyPos) {
					headerPosition = stickyPos;
					headerShown = true;
					final int currentHeaderPosition = stickyPos;
					runWhenReady(new Runnable() {
						@Override
						public void run() {
							if (stickyAdapter != null) {
								// The existing overlay is passed back to getView for reuse and is
								// added to this layout only once, on top of the list.
								boolean initialization = headerView == null;
								headerView = stickyAdapter.getView(
										currentHeaderPosition, headerView, null);
								if (headerView != null) {
									FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
									headerView.setLayoutParams(lp);
									headerView.setVisibility(View.VISIBLE);
									if (initialization) {
										addView(headerView);
									}
								}
							}
						}
					});
				}
				if (headerView != null) {
					// the next header pushes the current one up as it reaches the top
					if (firstVisiblePos == nextStickyPos - 1) {
						// Child 1 is the next header's row. Once its top is less than the
						// overlay's height, the overlay is scrolled by the overlap; for example, a
						// height of 60 and a top of 20 shift it up by 40.
						View nextViewFromTop = listView.getChildAt(1);
						int nextViewTop = nextViewFromTop.getTop();
						int headerHeight = headerView.getHeight();
						if (nextViewTop < headerHeight) {
							headerOffsetApplied = true;
							headerView
									.scrollTo(0, headerHeight - nextViewTop);
							return;
						}
					}
					// Undoes the shift once the next header no longer overlaps.
					if (headerOffsetApplied) {
						headerOffsetApplied = false;
						headerView.scrollTo(0, 0);
					}
				}
				return;
			}
			// With no header at or above the first visible row, the overlay is hidden.
			if (headerShown) {
				headerShown = false;
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void initListView(Context context, AttributeSet attrs, int defStyle) {
		// The XML attributes and style also go to the inner list, so list attributes set on this
		// view apply to it.
		listView = new ListView(context, attrs, defStyle);
		listView.setId(listViewId);
		headerShown = false;
		listView.setOnScrollListener(this);
		addView(listView);
	}

	// the first action is posted so it runs after layout, later ones run immediately
	private void runWhenReady(Runnable action) {
		if (awaitingLayout) {
			awaitingLayout = false;
			post(action);
		} else {
			action.run();
		}
	}

	public View getChildView(int childIndex) {
		return listView.getChildAt(childIndex);
	}

	public void smoothScrollToPosition(int position) {
		listView.smoothScrollToPosition(position);
	}

	public ListAdapter getAdapter() {
		return listView.getAdapter();
	}

	public int getCount() {
		return listView.getCount();
	}

	public int getFirstVisiblePosition() {
		return listView.getFirstVisiblePosition();
	}

	public int getLastVisiblePosition() {
		return listView.getLastVisiblePosition();
	}

	public int getListChildCount() {
		return listView.getChildCount();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Unpacks the Bundle written by onSaveInstanceState; any other state goes straight to the
		// superclass.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			listView.onRestoreInstanceState(bundle.getParcelable("listState"));
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putParcelable("listState", listView.onSaveInstanceState());
		return bundle;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The outside listener sees each scroll before the header is updated.
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		updateStickyHeader(firstVisibleItem, visibleItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@SuppressWarnings("rawtypes")
	public void setAdapter(SelectableAdapter adapter) {
		// The observer moves with the adapter, so only the current adapter can reset
		// headerPosition.
		if (stickyAdapter != null) {
			stickyAdapter.unregisterDataSetObserver(dataObserver);
		}
		listView.setAdapter(stickyAdapter = adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
	}

	public void setCacheColorHint(int color) {
		listView.setCacheColorHint(color);
	}

	public void setDividerHeight(int pixels) {
		listView.setDividerHeight(pixels);
	}

	public void setOnItemClickListener(
			android.widget.AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(
			android.widget.AdapterView.OnItemLongClickListener listener) {
		listView.setOnItemLongClickListener(listener);
	}

	/**
	 * Stored rather than set on the list, because the list's own scroll listener must remain this
	 * view.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public void setSelection(int position) {
		listView.setSelection(position);
	}

	public void setSelector(int resId) {
		listView.setSelector(resId);
	}

}
