package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.alrivel.fnediting.clips.VideoClip;
import com.alrivel.fnediting.util.TimeUtil;

import java.util.ArrayList;

/**
 * Adapter for the clip strip: one row per VideoClip followed by a single trailing row that is
 * either the add button or, when AppConfig.editingAddEnabled is false, a collapsed row. The list
 * passed in is kept by reference, not copied.
 */
public class EditingFileListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<VideoClip> items;
    /**
     * Starts at 0, so the first clip shows as selected until a caller picks another. Nothing here
     * checks that the value is below items.size().
     */
    private int selectedPosition = 0;
    private ItemActionListener listener;

    public interface ItemActionListener {
        void onItemClick(int position);
        void onAddClick(int position);
        void onDeleteClick(int position);
    }

    public EditingFileListAdapter(Activity activity, ArrayList<VideoClip> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Redraws every row so the old selection loses its mask and delete button and the new one
     * gains them.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setListener(ItemActionListener listener){ this.listener = listener; }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        // one extra slot for the trailing add item
        return items.size() + 1;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        // Only valid for clip positions. The trailing row's position equals items.size(), so
        // calling this for it throws IndexOutOfBoundsException.
        return items.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the layout file.
     * You can also choose to not let the View be part of the view hierarchy at any time by calling
     * {@link LayoutInflater#inflate(int, ViewGroup, boolean)} with false for attachToRoot.
     * If attachToRoot is set to true, the hierarchy is attached immediately but returning the
     * newly inflated view anyway allows to access it directly without having to parse the hierarchy.
     * This method is only in charge of creating the view itself. See {@link #getDropDownView(int,
     * View, ViewGroup)} to return the dropdown version of the data.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view. Heterogeneous
     *                    lists can specify their number of view types, so that this View is always of the
     *                    right type (see {@link #getViewTypeCount()} and {@link #getItemViewType(int)}).
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled between clip rows and the trailing row, so every branch below resets
        // each child's visibility rather than relying on what the inflated layout shows.
        View view = convertView;

        if (view == null) {
            viewHolder = new ViewHolder();
            // The scaler is built from a 1080x1920 reference size and applied only to freshly
            // inflated rows. Recycled rows have already been scaled, and scaling them again would
            // compound the size.
            scaler = new ScreenScaler(activity, 1080, 1920, 0);
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_editing_filelistitem, null);
            scaler.scaleView(view);

            viewHolder.rootLayout     = (RelativeLayout) view.findViewById(R.id.file_list_adapter_ll);
            viewHolder.contentLayout  = (RelativeLayout) view.findViewById(R.id.file_list_adapter_content_ll);
            viewHolder.maskLayout     = (RelativeLayout) view.findViewById(R.id.file_list_adapter_mask);
            viewHolder.timeText       = (TextView) view.findViewById(R.id.file_list_adapter_time);
            viewHolder.addButton      = (ImageView)view.findViewById(R.id.file_list_adapter_add);
            viewHolder.deleteButton   = (ImageView)view.findViewById(R.id.file_list_adapter_delete);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // True for every position except the last, since getCount() is items.size() + 1. With an
        // empty list the only row is the trailing one.
        if ((position + 1) != getCount()) {
            // item
            viewHolder.rootLayout.setVisibility(View.VISIBLE);
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.maskLayout.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            viewHolder.timeText.setVisibility(View.VISIBLE);
            // Shows the clip length in seconds: both times are divided by 1000 with one decimal,
            // then the start is subtracted from the end. For example, start 2000 and end 7500 give
            // 7.5 - 2.0 = 5.5.
            viewHolder.timeText.setText(TimeUtil.formatTime( TimeUtil.subtract( TimeUtil.divide(items.get(position).getEndTime(), 1000f, 1), TimeUtil.divide(items.get(position).getStartTime(), 1000f, 1) )));
            // The clip thumbnail goes into addButton, the same ImageView that shows the add icon
            // on the trailing row.
            viewHolder.addButton.setImageBitmap(items.get(position).getBitmap());
            viewHolder.addButton.setVisibility(View.VISIBLE);
            // The delete button shows only on the selected clip.
            viewHolder.deleteButton.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        } else {
            if(AppConfig.editingAddEnabled) {
                // add button
                viewHolder.rootLayout.setVisibility(View.VISIBLE);
                viewHolder.contentLayout.setVisibility(View.VISIBLE);
                viewHolder.maskLayout.setVisibility(View.GONE);
                viewHolder.timeText.setVisibility(View.GONE);
                // addButton is set back to VISIBLE here and in the clip branch, since a row
                // recycled from the hidden case would have it GONE.
                viewHolder.addButton.setImageResource(R.drawable.editing_add);
                viewHolder.addButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setVisibility(View.GONE);
            } else {
                // hidden
                viewHolder.rootLayout.setVisibility(View.GONE);
                viewHolder.contentLayout.setVisibility(View.GONE);
                viewHolder.maskLayout.setVisibility(View.GONE);
                viewHolder.timeText.setVisibility(View.GONE);
                viewHolder.addButton.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
        }

        // The listeners are rebuilt on every bind so they capture this call's position. A recycled
        // view would otherwise report its old row.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same split as the visibility check: positions past the last clip index mean the
                // trailing add row.
                if (position > items.size() - 1) {
                    if(listener != null){ listener.onAddClick(position);}
                } else {
                    if(listener != null){ listener.onItemClick(position);}
                }
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){ listener.onDeleteClick(position);}
            }
        });

        return view;
    }

    private class ViewHolder {
        public RelativeLayout rootLayout;
        public RelativeLayout contentLayout;
        public RelativeLayout maskLayout;
        public TextView       timeText;
        public ImageView      addButton;
        public ImageView      deleteButton;
    }

    private ScreenScaler scaler;
}
