/*
 * Feeds a list of LaunchItem rows to an Android list or grid view, each row showing an icon and a
 * title whose image and text color depend on the item's selected flag. A row is inflated and
 * scaled only when no recycled view is offered, and its child views are cached in a ViewHolder
 * stored as the row's tag, so later binds skip the lookups. The item list is kept by reference, so
 * the caller's changes to it reach getCount and getView directly.
 */
package com.zenlavik.fnmulticam.fragment.livestream.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

import java.util.ArrayList;

/**
 * The custom adapter class for UI.
 */
public class LaunchAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; getCount, getItem and getView all read this same list.
     */
    private ArrayList<LaunchItem> items;
    private Activity activity;

    private com.zenlavik.common.ScreenScaler scaler;

    public LaunchAdapter(Activity activity, ArrayList<LaunchItem> items) {
        this.items = items;
        this.activity = activity;

        // One scaler per adapter, applied to each row view inflated in getView.
        scaler = new com.zenlavik.common.ScreenScaler(activity, 1080, 1920, 0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the item, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row is available for reuse, so one is inflated and its views
        // cached; otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_live_stream_launch_item, null);
            // Scaling happens only at inflation; recycled rows were scaled when first built and
            // are not scaled again.
            scaler.scaleView(convertView);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_logo);
            holder.title = (TextView) convertView.findViewById(R.id.txt_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LaunchItem item = items.get(position);
        // Icon and color are set on every bind because a recycled row may still show another
        // item's state; e.g. selected=true picks selectedIconRes and selectedTextColor, false
        // picks the normal pair.
        holder.icon.setImageResource(item.selected ? item.selectedIconRes : item.normalIconRes);
        holder.title.setText(item.text);
        holder.title.setTextColor(item.selected ? activity.getResources().getColor(item.selectedTextColor) : activity.getResources()
                .getColor(
                item.normalTextColor));

        return convertView;
    }

    /**
     * Holds the views of one launch item row.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
