/*
 * Lists video trim clips as thumbnails with their durations, followed by an add entry. The add
 * entry is hidden when AppConfig forbids multiple clips and one clip is already present. The
 * selected clip gets a mask and a delete icon, and setSelectedIndex moves the selection and
 * rebinds the rows. Taps reach OnFileActionListener as item, add or delete events that carry the
 * row position.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.common.ScreenScaler;
import com.alrivel.fnediting.clips.VideoTrimClip;
import com.alrivel.fnediting.util.TimeUtil;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<VideoTrimClip> items;
	private ScreenScaler helper;
	/**
	 * Defaults to 0, which highlights the first clip before any call to setSelectedIndex.
	 */
	private int selectedIndex = 0;
	private OnFileActionListener listener;

	public interface OnFileActionListener {
		public void onItemClick(int position);

		public void onAddClick(int position);

		public void onDeleteClick(int position);
	}

	public FileListAdapter(Activity activity, ArrayList<VideoTrimClip> items) {
		this.activity = activity;
		this.items = items;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// Rebinds every visible row so the mask and the delete icon follow the new index.
		notifyDataSetChanged();
	}

	public void setListener(OnFileActionListener listener) {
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
		FileHolder holder;
		// New rows are inflated, scaled once and cached in a FileHolder tag. Recycled rows skip
		// all of this.
		if (convertView == null) {
			holder = new FileHolder();
			helper = new ScreenScaler(activity, 1080, 1920, 0);
			convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_editing_filelistitem, null);
			helper.scaleView(convertView);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.file_list_adapter_ll);
			holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.file_list_adapter_content_ll);
			holder.maskLayout = (RelativeLayout) convertView.findViewById(R.id.file_list_adapter_mask);
			holder.timeText = (TextView) convertView.findViewById(R.id.file_list_adapter_time);
			holder.addImage = (ImageView) convertView.findViewById(R.id.file_list_adapter_add);
			holder.deleteImage = (ImageView) convertView.findViewById(R.id.file_list_adapter_delete);
			convertView.setTag(holder);
		} else {
			holder = (FileHolder) convertView.getTag();
		}
		// Worked case: with 1 clip and allowMultipleClips false, getCount() is 2, so position 0
		// binds the clip and position 1 reaches the hidden branch. With 0 clips, position 0 is the
		// add entry and stays visible, because items.size() is not 1.
		if (position + 1 != getCount()) {
			holder.container.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.maskLayout.setVisibility((selectedIndex == position) ? View.VISIBLE : View.GONE);

			holder.timeText.setVisibility(View.VISIBLE);
			// End and start times each go through TimeUtil.divide with 1000, and their difference
			// is formatted as the row's duration.
			holder.timeText.setText(TimeUtil.formatTime(TimeUtil.subtract(TimeUtil.divide(items.get(position).getEndTime(), 1000.f, 1), TimeUtil.divide(items.get(position).getStartTime(), 1000.f, 1))));

			// addImage visibility is restored to VISIBLE here, since a row recycled from the
			// hidden add entry would keep it GONE.
			holder.addImage.setVisibility(View.VISIBLE);
			holder.addImage.setImageBitmap(items.get(position).getBitmap());

			// Only the row whose position equals selectedIndex shows the delete icon.
			holder.deleteImage.setVisibility((selectedIndex == position) ? View.VISIBLE : View.GONE);
		} else if (!AppConfig.allowMultipleClips && items.size() == 1) {
			// Only one clip is allowed, so the add entry is hidden
			holder.container.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.GONE);
			holder.maskLayout.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.addImage.setVisibility(View.GONE);
			holder.deleteImage.setVisibility(View.GONE);
		} else {
			// addImage is set VISIBLE here as well, which undoes the hidden branch when this row
			// was recycled from it.
			holder.container.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.maskLayout.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.addImage.setVisibility(View.VISIBLE);
			holder.addImage.setImageResource(R.drawable.editing_add);
			holder.deleteImage.setVisibility(View.GONE);
		}

		// Replaced on every bind so the captured position follows recycling. A GONE container
		// takes no taps, so a hidden add entry cannot raise onAddClick.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position > items.size() - 1) {
					if (listener != null) {
						listener.onAddClick(position);
					}
				} else {
					if (listener != null) {
						listener.onItemClick(position);
					}
				}
			}
		});
		// The delete icon is only visible on the selected clip, so that row alone can raise
		// onDeleteClick.
		holder.deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDeleteClick(position);
				}
			}
		});
		return convertView;
	}

	private class FileHolder {
		public RelativeLayout container;
		public RelativeLayout contentLayout;
		public RelativeLayout maskLayout;
		public TextView timeText;
		public ImageView addImage;
		public ImageView deleteImage;
	}
}
