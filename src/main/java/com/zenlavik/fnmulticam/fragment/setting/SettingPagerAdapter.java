/*
 * Builds one pager page per SettingSection: a ListView with a SettingListAdapter over the
 * section's rows and controller. Tapping an enabled row that carries a setting opens a
 * SettingDialog for that setting. Pages are tagged with a PageHolder so refreshAll can reach the
 * adapters of attached pages. refreshAll does nothing until setViewPager has been called.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;

public class SettingPagerAdapter extends PagerAdapter {
	private Activity activity;
	private FNViewPager viewPager;
	private ArrayList<SettingSection> sections;
	private ScreenScaler screen;
	
	public SettingPagerAdapter(final Activity activity, final ArrayList<SettingSection> sections) {
		// Same scaler arguments as the other adapters.
		screen = new ScreenScaler(activity, 1080, 1920, 0);
		this.activity = activity;
		this.sections = sections;
	}
	
	public void setViewPager(FNViewPager viewPager) {
		this.viewPager = viewPager;
	}
	
	/**
	 * Refreshes only the pages currently attached to the pager; pages built later bind fresh data
	 * when created.
	 */
	public void refreshAll(SettingItem... settings) {
		if (viewPager == null) {
			return;
		}

		for (int i = 0; i < viewPager.getChildCount(); i++) {
			PageHolder holder = (PageHolder)viewPager.getChildAt(i).getTag();
			if (holder == null) {
				continue;
			}
			holder.adapter.refresh(settings);
		}

	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		View view = (View) object;
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return sections.size();
	}
	
	@Override
	public int getItemPosition(final Object object) {
	    return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		final PageHolder holder = new PageHolder();
		final SettingSection section = sections.get(position);
		
		holder.listView = new ListView(activity);
		screen.scaleView(holder.listView);
		holder.listView.setDividerHeight(0);
		holder.listView.setCacheColorHint(0);
		holder.listView.setSelector(R.color.transparent);
		holder.adapter = new SettingListAdapter(activity, section.rows, section.controller);
		holder.listView.setAdapter(holder.adapter);
		holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Here position is the row index. Header rows have a null setting and are skipped,
				// and disabled rows never reach this handler.
				SettingRow row = section.rows.get(position);
				if (row.setting != null) {
					new SettingDialog(activity, row.setting, section.controller).show();
				}
			}
			
		});
		// The tag is set before the page is added, so refreshAll can find the page.
		holder.listView.setTag(holder);
		container.addView(holder.listView);
		
		return holder.listView;
	}

	@Override
	public boolean isViewFromObject(final View arg0, final Object arg1) {
		// Each page object is the list view itself.
		return arg0 == arg1;
	}
	
	private class PageHolder {
		public ListView listView;
		public SettingListAdapter adapter;
	}
}
