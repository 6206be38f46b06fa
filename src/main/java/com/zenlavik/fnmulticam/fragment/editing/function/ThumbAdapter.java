/*
 * Feeds a list of TimeItem entries into thumbnail cells, reusing each inflated cell through a
 * ViewHolder kept in its tag. A cell shows the item's bitmap when one is present. Otherwise the
 * cell is cleared to black and shows the item's caption in red, if there is a caption. The list is
 * stored as given, not copied.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

import java.util.ArrayList;

public class ThumbAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<TimeItem> thumbnails;


	public ThumbAdapter(Context context, ArrayList<TimeItem> thumbnails) {
		this.context = context;
		this.thumbnails = thumbnails;
	}

	@Override
	public int getCount() {
		return thumbnails.size();
	}

	@Override
	public Object getItem(int position) {
		return thumbnails.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the root view gets no LayoutParams and a container
			// such as FrameListView supplies its own.
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_editing_range_seek_bar, null);
			holder.thumbnail = convertView.findViewById(R.id.img_thumb);
			holder.timeLabel = convertView.findViewById(R.id.txt_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every call, so reused cells always get the same color.
		holder.timeLabel.setTextColor(Color.RED);
		TimeItem timeItem = thumbnails.get(position);
		if (timeItem != null) {
			Bitmap bitmap = timeItem.getBitmap();
			if (bitmap != null) {
				holder.thumbnail.setImageBitmap(bitmap);
				holder.timeLabel.setVisibility(View.GONE);
			} else {
				holder.thumbnail.setImageDrawable(null);
				holder.thumbnail.setBackgroundColor(Color.BLACK);

				if (timeItem.getCaption() != null) {
					// Text is replaced only when a caption exists; otherwise the label is hidden,
					// so stale text from a reused cell never shows.
					holder.timeLabel.setText(timeItem.getCaption());
				}
				holder.timeLabel.setVisibility(timeItem.getCaption() != null ? View.VISIBLE : View.GONE);
			}
		} else {
			// A null entry renders as an empty black cell.
			holder.thumbnail.setImageDrawable(null);
			holder.thumbnail.setBackgroundColor(Color.BLACK);
			holder.timeLabel.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder {
		private ImageView thumbnail;
		private TextView timeLabel;
	}
}
