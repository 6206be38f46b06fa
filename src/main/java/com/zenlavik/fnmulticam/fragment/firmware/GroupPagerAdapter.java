/*
 * Shows each ItemGroup as one page of a ViewPager, where each page is an FNListView bound to an
 * ItemListAdapter over that group's items. instantiateItem builds a page and tags its list view
 * with a PageTag holding the page index, the list and the adapter; the other methods find live
 * pages by scanning the pager's children for that tag. Each list's scroll state is written into
 * savedStates when its page is destroyed or when saveState runs, and is restored when a page is
 * rebuilt at the same index. setViewPager must be called before the pager-dependent methods take
 * effect. Row clicks and long clicks go to the optional listeners with the group, the row index
 * and the item's firmware.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.ota.model.FirmwareInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupPagerAdapter extends PagerAdapter {
	private Activity activity;
	private ArrayList<ItemGroup> groups;
	/**
	 * Keyed by page index. Entries are overwritten on each save and never removed, so a page
	 * rebuilt at the same index reopens at its old scroll position.
	 */
	private HashMap<Integer, Parcelable> savedStates = new HashMap<Integer, Parcelable>();
	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;
	private boolean selectionMode;
	/**
	 * Null until setViewPager is called. The methods that touch live pages return early while it
	 * is null, except getSelectableItems.
	 */
	private FNViewPager viewPager;
	private ScreenScaler screen;
	
	public interface ItemClickListener {
		public void onFirmwareClick(ItemGroup group, int position, FirmwareInfo info);
	}
	
	public interface ItemLongClickListener {
		public boolean onFirmwareLongClick(ItemGroup group, int position, FirmwareInfo info);
	}
	
	public GroupPagerAdapter(Activity activity, ArrayList<ItemGroup> groups) {
		// Same scaler arguments as the settings adapters, so pages in both screens scale alike.
		screen = new ScreenScaler(activity, 1080, 1920, 0);
		this.activity = activity;
		this.groups = groups;
		selectionMode = false;
	}
	
	/**
	 * Reads the page the pager currently shows, so setViewPager must have been called first.
	 * Example: items [title, A selected, B unselected] gives [A]; a title row is skipped even if
	 * it is selected.
	 */
	public ArrayList<Item> getSelectableItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		int position = viewPager.getCurrentItem();
		for (Item item : groups.get(position).items) {
			if (item.isTitle || !item.selected) {
				continue;
			}
			
			items.add(item);
		}
		
		return items;
	}
	
	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	public void setViewPager(FNViewPager viewPager) {
		this.viewPager = viewPager;
	}

	/**
	 * The flag is stored even without a pager. With a pager, paging selection is turned off while
	 * in selection mode, and the current page's adapter hides its download controls and redraws.
	 */
	public void setSelectionMode(boolean selectionMode, int num, boolean animate) {
		this.selectionMode = selectionMode;
		if (viewPager == null) {
			return;
		}
		
		viewPager.setCanSelect(!selectionMode);
		
		int position = viewPager.getCurrentItem();
		ArrayList<Item> items = groups.get(position).items;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.isTitle)
				continue;
		}
		
		// Only a few pages are attached at a time. The one whose tag matches the current index is
		// updated, and the loop stops there.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			PageTag pageTag = (PageTag)viewPager.getChildAt(i).getTag();
			if (pageTag != null && pageTag.position == position) {
				if (pageTag.adapter != null) {
					pageTag.adapter.setHideDownload(selectionMode);
					pageTag.adapter.notifyDataSetChanged();
				}

				break;				
			}
		}
	}
	
	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		View view = (View) object;
		PageTag pageTag = (PageTag)view.getTag();
		if (pageTag != null && pageTag.listView != null) {
			savedStates.put(position, pageTag.listView.onSaveInstanceState());
			pageTag.listView.setAdapter(null);
		}
		
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return groups.size();
	}
	
	@Override
	public int getItemPosition(final Object object) {
	    return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		final PageTag pageTag = new PageTag();

		final ItemGroup itemGroup = groups.get(position);
		
		pageTag.position = position;
		pageTag.listView = new FNListView(activity);
		screen.scaleView(pageTag.listView);
		pageTag.listView.setDividerHeight(0);
		pageTag.listView.setCacheColorHint(0);
		pageTag.listView.setSelector(R.color.transparent);
		pageTag.adapter = new ItemListAdapter(activity, itemGroup.items);
		pageTag.adapter.setListView(pageTag.listView);
		pageTag.listView.setAdapter(pageTag.adapter);
		
		// The state is restored after setAdapter, so the saved position applies to this page's
		// rows.
		Parcelable parcelable = savedStates.get(position);
		if (parcelable != null) {
			pageTag.listView.onRestoreInstanceState(parcelable);
		}
		
		pageTag.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				switch (scrollState) {
				default:
					break;
				}
			}
			
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			}
		});
		
		pageTag.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				// Here position is the row index, which shadows the page index. It indexes
				// itemGroup.items directly, so list rows and items must match one to one.
				final Item item = itemGroup.items.get(position);
				if (selectionMode) {

				}

				final FirmwareInfo info = item.firmware;

				if (itemClickListener != null) {
					itemClickListener.onFirmwareClick(itemGroup, position, info);
				}
			}
		});
		
		pageTag.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, final View view, final int position, final long id) {
				final Item item = itemGroup.items.get(position);
				
				FirmwareInfo file = item.firmware;
				if (itemLongClickListener != null) {
					// The listener's result decides whether the long press is consumed. Returning
					// false without a listener lets the press be treated normally.
					return itemLongClickListener.onFirmwareLongClick(itemGroup, position, file);
				}
				return false;
			}
		});
		// The tag is set before the page is added, so the child scans in setSelectionMode,
		// notifyDataSetChanged and saveState can find it.
		pageTag.listView.setTag(pageTag);

		container.addView(pageTag.listView);
		return pageTag.listView;
	}

	@Override
	public boolean isViewFromObject(final View arg0, final Object arg1) {
		// Each page object is the list view itself.
		return arg0 == arg1;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (viewPager == null) {
			return;
		}
		
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			PageTag pageTag = (PageTag)viewPager.getChildAt(i).getTag();
			if (pageTag != null && pageTag.adapter != null) {
				pageTag.adapter.notifyDataSetChanged();
			}
		}

	}
	
	@Override
	public Parcelable saveState() {
		if (viewPager == null) {
			return super.saveState();
		}
		
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			PageTag pageTag = (PageTag)viewPager.getChildAt(i).getTag();
			if (pageTag != null && pageTag.listView != null) {
				savedStates.put(pageTag.position, pageTag.listView.onSaveInstanceState());
			}
		}
		
		return super.saveState();
	}
	
	/**
	 * Per-page record stored as the list view's tag.
	 */
	private class PageTag {
		public int position;
		public FNListView listView;
		public ItemListAdapter adapter;
	}
}
