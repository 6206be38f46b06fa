/*
 * Shows a fixed list of LaunchItem rows, each with an icon and a title, with no add entry and no
 * click handling. One ScreenScaler is built in the constructor and applied once to each newly
 * inflated row. Rows are recycled through a LaunchHolder kept in the view tag, and getView sets
 * the icon and title on every bind so reused rows show their current item.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.common.ScreenScaler;

import java.util.ArrayList;

public class LaunchItemAdapter extends BaseAdapter {

	private ArrayList<LaunchItem> items;
	private Activity activity;
	private ScreenScaler helper;

	public LaunchItemAdapter(Activity activity, ArrayList<LaunchItem> items) {
		this.activity = activity;
		this.items = items;
		helper = new ScreenScaler(activity, 1080, 1920, 0);
	}

	@Override
	public int getCount() {
		// Unlike the editing list adapters, there is no extra entry here, so every position maps
		// to an item.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LaunchHolder holder;
		// Only a new row is inflated and scaled, so a recycled row is never scaled twice.
		if (convertView == null) {
			holder = new LaunchHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_editing_launch_item, null);
			helper.scaleView(convertView);

			holder.logoImage = (ImageView) convertView.findViewById(R.id.img_logo);
			holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
			convertView.setTag(holder);
		} else {
			holder = (LaunchHolder) convertView.getTag();
		}

		// Both fields are set on every bind, because a recycled row still shows its previous item.
		LaunchItem item = items.get(position);
		holder.logoImage.setImageResource(item.getIconRes());
		holder.titleText.setText(item.getTitle());

		return convertView;
	}

	private class LaunchHolder {
		public ImageView logoImage;
		public TextView titleText;
	}
}
