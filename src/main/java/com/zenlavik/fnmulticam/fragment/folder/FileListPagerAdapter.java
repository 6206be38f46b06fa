/*
 * Builds one page per PageData for a ViewPager, each a frame holding a no-files hint and either a
 * list or a four-column grid of GridItems, chosen by the current view mode. Each page container
 * carries a PageHolder tag, and every method that reaches live pages walks the pager's children
 * through that tag to get their adapters. setFiles and the scroll listeners drive FileManager:
 * they clear its thumbnail and pending queues, then requeue thumbnail or GPS work for the current
 * page, on-screen rows first. Selection lives in each GridItem's selected flag inside the shared
 * pages list, and scroll positions survive page rebuilds through a position-keyed map.
 * setViewPager must be called before the page-wide methods act on anything.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.GridListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListPagerAdapter extends PagerAdapter {

	private Activity activity;
	private FolderFragment.LocationType callback;
	private FolderFragment.ViewMode viewMode;
	/**
	 * Passed unchanged to both item adapters and to FileManager's addItem and clearThumbnails
	 * calls.
	 */
	private CameraDevice fileFilter;
	private boolean selectable;
	private FileManager mediaManager;
	/**
	 * Last list given to setFiles; starts empty and is reused when scrolling stops or the view
	 * mode changes.
	 */
	private ArrayList<FileInfo> files;
	/**
	 * Held as given by the caller; getCount reads its size, and selection writes each GridItem's
	 * selected flag in place.
	 */
	private ArrayList<PageData> pages;
	/**
	 * Scroll state per page position, written when a page is destroyed or the pager state is
	 * saved, and read when a page at that position is built again; entries are overwritten, never
	 * removed.
	 */
	private HashMap<Integer, Parcelable> savedStates = new HashMap<Integer, Parcelable>();
	private ScreenScaler imageLoader;
	private FNViewPager viewPager;
	/**
	 * Gates isAllSelected and stops folder items from toggling on click.
	 */
	private boolean selectMode;
	/**
	 * Read only when a page is built and in notifyDataSetChanged, so setting it alone does not
	 * change live pages.
	 */
	private boolean showEmptyHint;

	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;

	public FileListPagerAdapter(Activity activity, FolderFragment.LocationType callback, FolderFragment.ViewMode viewMode, ArrayList<PageData> pages, CameraDevice fileFilter, boolean selectable) {
		imageLoader = new ScreenScaler(activity, 1080, 1920, 0);
		mediaManager = FileManager.getInstance();
		this.activity = activity;
		this.callback = callback;
		this.viewMode = viewMode;
		this.pages = pages;
		this.fileFilter = fileFilter;
		this.selectable = selectable;
		this.files = new ArrayList<FileInfo>();

		selectMode = false;
		showEmptyHint = false;
	}

	/**
	 * Forwards a file change to every live page, not only the current one; list pages refresh the
	 * item's info, grid pages only its thumbnail, and children without a holder tag are skipped.
	 */
	public void notifyFileUpdated(FileInfo file) {
		if (viewPager != null) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
				if (holder != null) {
					if (holder.listAdapter != null) {
						holder.listAdapter.updateItemInfo(file);
					}
					else if (holder.gridAdapter != null) {
						holder.gridAdapter.updateItemThumb(file);
					}
				}
			}
		}
	}

	/**
	 * Same fan-out as notifyFileUpdated, passing transfer progress to each live page's adapter.
	 */
	public void notifyFileProgress(FileInfo file, long pos, long total, TransferStatus status) {
		if (viewPager != null) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
				if (holder != null) {
					if (holder.listAdapter != null) {
						holder.listAdapter.updateDownloadProgress(file, pos, total, status);
					}
					else if (holder.gridAdapter != null) {
						holder.gridAdapter.updateDownloadProgress(file, pos, total, status);
					}
				}
			}
		}
	}

	/**
	 * Since getItemPosition always returns POSITION_NONE, notifyDataSetChanged makes the pager
	 * rebuild every page in the new mode; setFiles then requeues work for the rebuilt current
	 * page. Passing the current mode does nothing.
	 */
	public void setViewMode(FolderFragment.ViewMode viewMode) {
		if (this.viewMode != viewMode) {
			this.viewMode = viewMode;
			notifyDataSetChanged();
			setFiles(files);
		}
	}

	public void setOnItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	public void setViewPager(FNViewPager viewPager) {
		this.viewPager = viewPager;
	}

	/**
	 * Stores the list and stops there if no pager is set. Otherwise it clears FileManager's queues
	 * and posts a pass over the current page: photos and videos that need a thumbnail and are not
	 * in the given list go to addItem, and others with GPS pending go to enqueuePending when GPS
	 * is enabled.
	 */
	public void setFiles(final ArrayList<FileInfo> files) {
		this.files = files;
		if (viewPager != null) {
			refreshCache();

			MyApplication.postToMainThread(new Runnable() {

				@Override
				public void run() {
					// Only the pager child whose holder position matches the current item is
					// scanned; the break below stops after it.
					int page = viewPager.getCurrentItem();
					int start = 0, end = 0;
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
						if (holder != null && holder.position == page) {
							if (holder.listView != null) {
								start = holder.listView.getFirstVisiblePosition();
								end = holder.listView.getLastVisiblePosition();
								int count = holder.listView.getCount();
								// A last visible position of -1 widens the scan to the whole list;
								// with zero items end stays -1 and the loop never runs.
								if (end == -1) {
									end = count - 1;
								}
								// Kept so the third leg can resume just past the originally
								// visible range.
								int lastVisible = end;

								// Visible items first, then the ones above them, then the ones below
								for (int j = start; j <= end && j < holder.listAdapter.getCount(); j++) {
									// Every row is cast to GridItem; the j < getCount guard ends
									// the scan if the adapter holds fewer rows than the view
									// reports.
									GridItem item = (GridItem) holder.listAdapter.getItem(j);
									FileInfo file = item.mediaFile;
									if (file != null
											&& (file.fileType == FileType.TYPE_VIDEO || file.fileType == FileType.TYPE_PHOTO)) {
										if (file.needsThumb() && !files.contains(file)) {
											mediaManager.addItem(fileFilter, file, false, 0);
										}
										else if (AppConfig.gpsEnabled && file.isGpsPending()) {
											mediaManager.enqueuePending(file, false);
										}
									}

									// Example with 20 rows and 5 to 9 on screen: j runs 5..9; at 9
									// start is not 0, so j becomes -1 and the range 0..4; at 4
									// start is 0 and end is not 19, so j jumps to 9 and end to 19,
									// giving 10..19; at 19 neither branch applies and the loop
									// ends. With start 0 the middle leg is skipped.
									if (j == end) {
										if (start != 0) {
											j = -1;
											end = start - 1;
											start = 0;
										}
										else if (end != count - 1) {
											j = lastVisible;
											end = count - 1;
										}
									}
								}
							}
							else if (holder.gridView != null) {
								// Same three-leg order as the list branch, over the grid adapter's
								// positions.
								start = holder.gridView.getFirstVisiblePosition();
								end = holder.gridView.getLastVisiblePosition();
								int count = holder.gridView.getCount();
								if (end == -1) {
									end = count - 1;
								}
								int lastVisible = end;

								// Visible items first, then the ones above them, then the ones below
								for (int j = start; j <= end && j < holder.gridAdapter.getCount(); j++) {
									GridItem item = (GridItem) holder.gridAdapter.getItem(j);
									FileInfo file = item.mediaFile;
									if (file != null
											&& (file.fileType == FileType.TYPE_VIDEO || file.fileType == FileType.TYPE_PHOTO)) {
										if (file.needsThumb() && !files.contains(file)) {
											mediaManager.addItem(fileFilter, file, false, 0);
										}
										else if (AppConfig.gpsEnabled && file.isGpsPending()) {
											mediaManager.enqueuePending(file, false);
										}
									}

									if (j == end) {
										if (start != 0) {
											j = -1;
											end = start - 1;
											start = 0;
										}
										else if (end != count - 1) {
											j = lastVisible;
											end = count - 1;
										}
									}
								}
							}
							break;
						}
					}
				}
			});
		}
	}

	public void setShowEmptyHint(boolean show) {
		showEmptyHint = show;
	}

	/**
	 * Clears every selectable item on the current page, then sets all of them when selectAll is
	 * true, or only the one at index when enabling; disabling leaves none selected. Download
	 * items, headers and folders are never touched, and other items must carry a mediaFile. Only
	 * the current page's live adapter is redrawn, with sharing hidden while selection is on.
	 * Example: enable true, index 3, selectAll false leaves only item 3 selected.
	 */
	public void setSelectionMode(boolean enable, int index, boolean selectAll) {
		selectMode = enable;

		if (viewPager != null) {
			viewPager.setCanSelect(!enable);
			int page = viewPager.getCurrentItem();
			ArrayList<GridItem> items = pages.get(page).items;
			for (int i = 0; i < items.size(); i++) {
				GridItem item = items.get(i);
				if (item.downloadItem || item.header || item.mediaFile.fileType == FileType.TYPE_FOLDER) {
					continue;
				}

				item.selected = false;

				if (selectAll) {
					item.selected = true;
				}
				else if (enable) {
					if (i == index) {
						item.selected = true;
					}
				}
			}

			for (int i = 0; i < viewPager.getChildCount(); i++) {
				PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
				if (holder != null && holder.position == page) {
					if (holder.listAdapter != null) {
						holder.listAdapter.setHideShare(enable);
						holder.listAdapter.notifyDataSetChanged();
					}
					else if (holder.gridAdapter != null) {
						holder.gridAdapter.setShareHidden(enable);
						holder.gridAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}

	/**
	 * Needs a pager set. Checks only the current page's selectable items, so a page with none of
	 * them reports true while in select mode.
	 */
	public boolean isAllSelected() {
		if (!selectMode) {
			return false;
		}

		int page = viewPager.getCurrentItem();
		ArrayList<GridItem> items = pages.get(page).items;
		for (GridItem item : items) {
			if (item.downloadItem || item.header || item.mediaFile.fileType == FileType.TYPE_FOLDER) {
				continue;
			}
			
			if (!item.selected) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Needs a pager set. Returns the current page's selected items in page order; only headers are
	 * skipped, so selected download items or folders are included.
	 */
	public ArrayList<GridItem> getSelectedItems() {
		ArrayList<GridItem> items = new ArrayList<GridItem>();
		int page = viewPager.getCurrentItem();
		ArrayList<GridItem> selectItems = pages.get(page).items;
		for (GridItem item : selectItems) {
			if (item.header) continue;
			if (item.selected) {
				items.add(item);
			}
		}

		return items;
	}
	
	/**
	 * Called by setFiles and on fling so queued work is dropped before anything is requeued.
	 */
	public void refreshCache() {
		mediaManager.clearThumbnails(fileFilter);
		mediaManager.clearPending();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		PageHolder holder = (PageHolder) view.getTag();
		if (holder != null) {
			if (holder.listView != null) {
				savedStates.put(position, holder.listView.onSaveInstanceState());
			}
			else if (holder.gridView != null) {
				savedStates.put(position, holder.gridView.onSaveInstanceState());
			}
		}
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE for every page makes each notifyDataSetChanged discard and rebuild all
		// live pages.
		return POSITION_NONE;
	}

	/**
	 * Builds a page as a FrameLayout holding the empty hint and either a list or a four-column
	 * grid bound to that page's own items list. The container is returned as the page key and
	 * carries the holder as its tag. A view mode other than list or grid yields a page with only
	 * the hint.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final PageHolder holder = new PageHolder();
		final PageData pageData = pages.get(position);

		holder.position = position;
		holder.container = new FrameLayout(activity);

		holder.emptyText = new TextView(activity);
		holder.emptyText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		holder.emptyText.setText(activity.getString(R.string.fn_msg_no_files));
		holder.emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.file_list));
		holder.emptyText.setTextColor(activity.getResources().getColor(R.color.main_text_level1));
		// Hint shows only when enabled and this page has no items.
		holder.emptyText.setVisibility(showEmptyHint && pages.get(position).items.isEmpty() ? View.VISIBLE : View.GONE);
		holder.container.addView(holder.emptyText);

		if (viewMode == FolderFragment.ViewMode.MODE_LIST) {
			holder.listView = new FNListView(activity);
			holder.listView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			holder.listView.setDividerHeight(0);
			holder.listView.setCacheColorHint(0x00000000);
			holder.listView.setSelector(R.color.transparent);
			holder.listAdapter = new FileListAdapter(activity, callback, pageData.items, fileFilter, selectable);
			holder.listAdapter.setListView(holder.listView);
			holder.listView.setAdapter(holder.listAdapter);
			
			// Restores the state saved by destroyItem or saveState for this position, after the
			// adapter is attached.
			Parcelable savedInstanceState = savedStates.get(position);
			if (savedInstanceState != null) {
				holder.listView.onRestoreInstanceState(savedInstanceState);
			}
			holder.listView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
						// Clearing on fling and requeuing on idle makes the work queue follow the
						// rows on screen once scrolling stops.
						case OnScrollListener.SCROLL_STATE_IDLE :
							setFiles(files);
							break;
						case OnScrollListener.SCROLL_STATE_FLING :
							refreshCache();
							break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			holder.listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes pageData.items directly, so the adapter's rows must match
					// that list one to one.
					GridItem gridItem = pageData.items.get(position);
					// Download entries report a null file and never toggle selection.
					if (gridItem.downloadItem) {
						if (itemClickListener != null) {
							itemClickListener.onFileClick(pageData, gridItem, position, null);
						}
					}
					else {
						FileInfo file = gridItem.mediaFile;
						if (file != null) {
							// Outside select mode every item toggles, folders included; in select
							// mode folders do not toggle but are still reported to the listener.
							if (!selectMode || gridItem.mediaFile.fileType != FileType.TYPE_FOLDER) {
								holder.listAdapter.setItemSelected(position, gridItem.selected = !gridItem.selected);
							}
							
							if (itemClickListener != null) {
								itemClickListener.onFileClick(pageData, gridItem, position, file);
							}
						}
					}
				}
			});

			holder.listView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					FileInfo file = pageData.items.get(position).mediaFile;
					// Returning false leaves the long press unconsumed by this view.
					if (itemLongClickListener != null && itemLongClickListener.onFileLongClick(pageData, position, file)) {
						return true;
					}

					return false;
				}
			});

			holder.container.addView(holder.listView);
		}
		else if (viewMode == FolderFragment.ViewMode.MODE_GRID) {
			holder.gridView = new GridListView(activity);
			holder.gridView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			holder.gridView.setNumColumns(4);
			holder.gridView.setDividerHeight(0);
			holder.gridView.setCacheColorHint(0x00000000);
			holder.gridView.setSelector(R.color.transparent);
			holder.gridAdapter = new FileGridAdapter(activity, callback, pageData.items, fileFilter, selectable);
			holder.gridAdapter.setGridView(holder.gridView);
			holder.gridView.setAdapter(holder.gridAdapter);
			
			Parcelable savedInstanceState = savedStates.get(position);
			if (savedInstanceState != null) {
				holder.gridView.onRestoreInstanceState(savedInstanceState);
			}
			holder.gridView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
						case OnScrollListener.SCROLL_STATE_IDLE :
							setFiles(files);
							break;
						case OnScrollListener.SCROLL_STATE_FLING :
							refreshCache();
							break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			holder.gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Same click rules as the list page, using highlightItem instead of
					// setItemSelected.
					GridItem gridItem = pageData.items.get(position);
					if (gridItem.downloadItem) {
						if (itemClickListener != null) {
							itemClickListener.onFileClick(pageData, gridItem, position, null);
						}
					}
					else {
						FileInfo file = gridItem.mediaFile;
						if (file != null) {
							if (!selectMode || gridItem.mediaFile.fileType != FileType.TYPE_FOLDER) {
								holder.gridAdapter.highlightItem(position, gridItem.selected = !gridItem.selected);
							}
							
							if (itemClickListener != null) {
								itemClickListener.onFileClick(pageData, gridItem, position, file);
							}
						}
					}
				}
			});

			holder.gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					FileInfo file = pageData.items.get(position).mediaFile;
					if (itemLongClickListener != null && itemLongClickListener.onFileLongClick(pageData, position, file)) {
						return true;
					}

					return false;
				}
			});

			holder.container.addView(holder.gridView);
		}

		// Every loop over pager children reads the holder from this tag.
		holder.container.setTag(holder);
		imageLoader.scaleView(holder.container);
		container.addView(holder.container);
		
		return holder.container;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (viewPager != null) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
				if (holder != null) {
					if (holder.listAdapter != null) {						
						holder.emptyText.setVisibility(showEmptyHint && pages.get(holder.position).items.size() == 0 ? View.VISIBLE : View.GONE);
						holder.listAdapter.notifyDataSetChanged();
					}
					else if (holder.gridAdapter != null) {						
						holder.emptyText.setVisibility(showEmptyHint && pages.get(holder.position).items.size() == 0 ? View.VISIBLE : View.GONE);
						holder.gridAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Scroll states are captured from live pages before the pager's own state is saved; the pages
	 * keep their adapters, as they stay shown when the activity returns.
	 */
	@Override
	public Parcelable saveState() {
		if (viewPager != null) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
				if (holder != null) {
					if (holder.listView != null) {
						savedStates.put(holder.position, holder.listView.onSaveInstanceState());
					}
					else if (holder.gridView != null) {
						savedStates.put(holder.position, holder.gridView.onSaveInstanceState());
					}
				}
			}
		}

		// The base PagerAdapter's saveState returns null, so the scroll states stay in savedStates
		// rather than in the returned state.
		return super.saveState();
	}

	/**
	 * At most one of listView or gridView is set, with its matching adapter; position is the page
	 * index it was built for.
	 */
	private class PageHolder {
		public int position;
		public FrameLayout container;
		public TextView emptyText;
		public FNListView listView;
		public GridListView gridView;
		public FileListAdapter listAdapter;
		public FileGridAdapter gridAdapter;
	}

	/**
	 * file is null when a download item is clicked.
	 */
	public interface ItemClickListener {
		public void onFileClick(PageData page, GridItem gridItem, int index, FileInfo file);
	}

	/**
	 * Returning true consumes the long press.
	 */
	public interface ItemLongClickListener {
		public boolean onFileLongClick(PageData page, int index, FileInfo file);
	}
}
