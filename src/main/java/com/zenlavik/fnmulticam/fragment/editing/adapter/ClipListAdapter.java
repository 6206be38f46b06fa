/*
 * Shows text clips as a strip of thumbnails followed by one add entry, with the selected clip
 * marked by a mask and a delete icon. Callers move the highlight with setSelectedIndex and receive
 * taps through OnFileActionListener as item, add or delete events keyed by position. In video
 * editing mode each clip row also shows its duration, worked out from the clip's start and end
 * times. In photo editing mode the time label is hidden.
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

import com.zenlavik.fnmulticam.R;
import com.zenlavik.common.ScreenScaler;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.clips.TextClip;
import com.alrivel.fnediting.util.TimeUtil;

import java.util.ArrayList;

public class ClipListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<TextClip> items;
	private ScreenScaler helper;
	/**
	 * Starts at 0, so the first clip is highlighted until setSelectedIndex is called. A value
	 * outside 0 to items.size()-1 highlights no clip row.
	 */
	private int selectedIndex = 0;
	private OnFileActionListener listener;
	private EditingMode editingType;

	public interface OnFileActionListener {
		public void onItemClick(int position);

		public void onAddClick(int position);

		public void onDeleteClick(int position);
	}

	public ClipListAdapter(Activity activity, ArrayList<TextClip> arrayList, EditingMode editingMode) {
		this.activity = activity;
		this.items = arrayList;
		this.editingType = editingMode;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// Rebinds all visible rows so the mask and the delete icon move to the new index.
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
		// Inflation, scaling and view lookup happen only for a new row. Recycled rows reuse the
		// FileHolder stored in their tag.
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
		// The add entry is always the last position: with 2 clips getCount() is 3 and only
		// position 2 takes the else branch. Both branches set the mask, time label and delete icon
		// because rows are recycled between clips and the add entry.
		if (position + 1 != getCount()) {
			holder.container.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.maskLayout.setVisibility((selectedIndex == position) ? View.VISIBLE : View.GONE);

			if (editingType == EditingMode.VIDEO_EDITING) {
				holder.timeText.setVisibility(View.VISIBLE);
				// End and start times each go through TimeUtil.divide with 1000 before they are
				// subtracted, and the difference is formatted for the label.
				holder.timeText.setText(TimeUtil.formatTime(TimeUtil.subtract(TimeUtil.divide(items.get(position).getEndTime(), 1000.f, 1), TimeUtil.divide(items.get(position).getStartTime(), 1000.f, 1))));
			} else if (editingType == EditingMode.PHOTO_EDITING) {
				holder.timeText.setVisibility(View.GONE);
			}

			holder.addImage.setImageBitmap(items.get(position).getBitmap());
			holder.addImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.deleteImage.setVisibility((selectedIndex == position) ? View.VISIBLE : View.GONE);
		} else {
			holder.container.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.maskLayout.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.addImage.setImageResource(R.drawable.editing_add);
			holder.deleteImage.setVisibility(View.GONE);
		}

		// Set on every bind so the captured position matches the row's current content. A tap on
		// the add entry reports position items.size().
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
		// deleteImage is GONE on unselected rows and on the add entry, so only the selected clip
		// can raise onDeleteClick.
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
