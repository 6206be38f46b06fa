/*
 * Turns the shared SettingItem list into grid cells, drawing each entry either as a section header
 * or as an icon tile with a label. Header rows report themselves as headers and as disabled, so
 * the grid does not treat them as clickable. Every cell is inflated from one layout that holds
 * both a title row and an item tile. getView shows one part, hides the other, and reuses recycled
 * views through a ViewHolder kept in the view's tag.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;

import java.util.ArrayList;

public class SettingGridAdapter extends SelectableAdapter {

    private Activity activity;
    private ArrayList<SettingItem> items;
    private ScreenScaler scaler;

    public SettingGridAdapter(Activity activity, ArrayList<SettingItem> items) {
        // Built once here, so every cell inflated in getView is scaled by the same instance.
        this.scaler = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public boolean isHeader(int position) {
        return items.get(position).isHeader;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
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
        // The id is simply the position, so ids are not stable across list rebuilds.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only newly inflated cells go through the scaler and the findViewById lookups. Recycled
        // cells get their holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_settinggriditem, null);
            scaler.scaleView(convertView);

            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            holder.itemText = (TextView) convertView.findViewById(R.id.txt_item);
            holder.itemImage = (ImageView) convertView.findViewById(R.id.img_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SettingItem item = items.get(position);
        // Both branches set the visibility of both parts, because a recycled cell may last have
        // shown the other kind of entry.
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.headerLayout.setVisibility(View.VISIBLE);
        } else {
            holder.headerLayout.setVisibility(View.GONE);
            // When iconRes is 0 or label is null, the cell keeps whatever a recycled view last
            // displayed.
            if (item.iconRes != 0)
                holder.itemImage.setImageResource(item.iconRes);
            if (item.label != null) {
                holder.itemText.setText(item.label);
            }
            // Only selectable items whose selected flag was set from the stored display mode get
            // the selected look.
            holder.itemLayout.setSelected((item.isSelectable && item.selected));
            holder.itemLayout.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private class ViewHolder {
        public LinearLayout headerLayout;
        public RelativeLayout itemLayout;
        public TextView titleText;
        public TextView itemText;
        public ImageView itemImage;
    }
}
