/*
 * Binds a list of live-screen SettingItem entries to grid cells, showing header entries as a title
 * row and the rest as an icon-and-label cell. Headers are reported as disabled, so only option
 * cells respond to taps. A cell's selected state is drawn from the item's selectable and selected
 * flags.
 */
package com.zenlavik.fnmulticam.fragment.live;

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
    /**
     * Built against a 1080 by 1920 reference and applied once to each newly inflated cell.
     */
    private ScreenScaler scaler;
    private ArrayList<SettingItem> items;

    /**
     * Kept in the view's tag so a recycled cell skips the findViewById lookups.
     */
    private class GridItemHolder {
        public LinearLayout titleLayout;
        public RelativeLayout itemLayout;
        public TextView titleText;
        public TextView itemText;
        public ImageView itemImage;
    }

    public SettingGridAdapter(Activity activity, ArrayList<SettingItem> items) {
        scaler = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public boolean isHeader(int position) {
        // isEnabled inverts this, so headers cannot be tapped.
        return items.get(position).header;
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
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are unique only within the current list.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        GridItemHolder holder;
        View view;
        // Only a new cell is inflated and scaled; a recycled one already carries its scaled layout
        // and holder.
        if (convertView == null) {
            holder = new GridItemHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_settinggriditem, null);
            scaler.scaleView(view);
            holder.titleLayout = (LinearLayout) view.findViewById(R.id.ll_title);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
            holder.titleText = (TextView) view.findViewById(R.id.txt_title);
            holder.itemText = (TextView) view.findViewById(R.id.txt_item);
            holder.itemImage = (ImageView) view.findViewById(R.id.img_item);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GridItemHolder) view.getTag();
        }

        SettingItem item = items.get(i);
        // One layout serves both kinds, and the unused half is set GONE each time because a
        // recycled cell may last have shown the other kind.
        if (item.header) {
            holder.itemLayout.setVisibility(View.GONE);

            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.titleLayout.setVisibility(View.GONE);

            if (item.iconRes != 0)
                holder.itemImage.setImageResource(item.iconRes);

            if (item.label != null)
                holder.itemText.setText(item.label);

            // Items built with selectable false, such as preference entries, never draw as
            // selected, even when selected is true.
            holder.itemLayout.setSelected(item.selectable && item.selected);
            holder.itemLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
