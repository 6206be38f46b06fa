/*
 * Shows gallery thumbnails followed by one trailing add entry, and reports taps through
 * OnImageSelectedListener. getView reuses rows through an ImageHolder kept in the view tag, binds
 * either the item's thumbnail or the add drawable, and installs a fresh click handler on every
 * bind. setListener must be called before the first tap, because onClick calls the listener
 * without a null check.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.common.ScreenScaler;

import java.util.ArrayList;

public class ChooseImageAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<GalleryItem> items;
	private ScreenScaler helper;
	private OnImageSelectedListener listener;

	public interface OnImageSelectedListener {
		/**
		 * For a tap on the add entry, path and thumbnail are both null and position equals
		 * items.size().
		 */
		public void onImageSelected(String path, Bitmap thumbnail, int position);
	}

	public ChooseImageAdapter(Activity activity, ArrayList<GalleryItem> arrayList) {
		helper = new ScreenScaler(activity, 1080, 1920, 0);
		this.activity = activity;
		this.items = arrayList;
	}

	public void setListener(OnImageSelectedListener listener) {
		this.listener = listener;
	}

	// One extra entry for the trailing add button.
	@Override
	public int getCount() {
		return items.size() + 1;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageHolder holder;
		// Only a brand-new row is inflated, scaled and searched for its ImageView; a recycled row
		// brings its holder in the tag.
		if (convertView == null) {
			holder = new ImageHolder();
			this.helper = new ScreenScaler(activity, 1080, 1920, 0);
			convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_editing_choose_imagelistitem, null);
			helper.scaleView(convertView);

			holder.imageView = (ImageView) convertView.findViewById(R.id.add_image);
			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}

		// With 3 items getCount() is 4, so position 3 gets the add drawable and positions 0 to 2
		// get thumbnails.
		if (position + 1 != getCount()) {
			holder.imageView.setImageBitmap(items.get(position).thumbnail);
		} else {
			holder.imageView.setImageResource(R.drawable.editing_add);
		}

		// The handler is replaced on each bind, so a recycled row reports the position it now
		// shows rather than the one it was built for.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position > items.size() - 1) {
					listener.onImageSelected(null, null, position);
				} else {
					listener.onImageSelected(items.get(position).path, items.get(position).thumbnail, position);
				}
			}
		});

		return convertView;
	}

	private class ImageHolder {
		public ImageView imageView;
	}
}
