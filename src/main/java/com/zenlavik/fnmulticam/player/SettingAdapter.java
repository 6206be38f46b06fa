/*
 * Binds the PlayerSettingItem list to grid cells. Each cell inflates one layout that holds both a
 * title row and an icon-and-text item row, and shows only the row that matches whether the item is
 * a header. Rows are recycled through a ViewHolder kept in the view tag, and header positions are
 * reported as disabled.
 */
package com.zenlavik.fnmulticam.player;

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

public class SettingAdapter extends SelectableAdapter {
    private Activity activity;
    private ArrayList<PlayerSettingItem> items;

    private ScreenScaler screenScaler;

    @Override
    public boolean isHeader(int position) {
        return items.get(position).isHeader;
    }

    private class ViewHolder {
        public LinearLayout titleLayout;
        public RelativeLayout itemLayout;
        public TextView titleText;
        public TextView itemText;
        public ImageView itemIcon;
    }

    public SettingAdapter(Activity act, ArrayList<PlayerSettingItem> list) {
        screenScaler = new ScreenScaler(act, 1080, 1920, 0);
        this.activity = act;
        items = list;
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
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and scaled by screenScaler only once; recycled rows reuse the
        // holder stored in their tag, so both branches leave every holder field set.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_settinggriditem, null);
            screenScaler.scaleView(convertView);

            holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            holder.itemText = (TextView) convertView.findViewById(R.id.txt_item);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.img_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlayerSettingItem item = items.get(position);
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.titleLayout.setVisibility(View.GONE);
            // A zero icon or a null subtitle leaves the icon or text untouched, so a recycled row
            // keeps whatever an earlier item put there.
            if (item.iconResId != 0) {
                holder.itemIcon.setImageResource(item.iconResId);
            }
            if (item.subtitle != null) {
                holder.itemText.setText(item.subtitle);
            }
            // The cell is highlighted only when the item is both selectable and marked selected,
            // which PlayerSettingLayout sets from the stored display mode.
            holder.itemLayout.setSelected(item.isSelectable && item.selected);
            holder.itemLayout.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Reports header positions as disabled, so only the display-mode cells count as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }
}
