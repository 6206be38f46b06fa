/*
 * Backs a list of camera connection rows, where each ConnectionItem is either a title header or a
 * device row whose ConnectionType decides which buttons it shows. getView fills recycled row views
 * through a ViewHolder kept as the view's tag, and wires every button to the ConnectionListener
 * set by setListener. turnOnSwitch and turnOffSwitch record the refresh state on the CameraDevice
 * itself and, once setListView has supplied the list, also flip the switch of the visible row
 * bound to that device. Because getView reads device.needsRefresh when it binds a row, a switch
 * changed while its row is off screen shows the right state when the row is drawn again.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNSwitch;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;

import java.util.ArrayList;

public class ConnectionAdapter extends SelectableAdapter {

    /**
     * Callbacks fired by the row controls with the row's device. onSwitchChange returns whether
     * the new switch state may stand; false makes the adapter flip the switch back.
     */
    public interface ConnectionListener {

        public void onConnect(CameraDevice device);
        public void onDisconnect(CameraDevice device);
        public boolean onSwitchChange(CameraDevice device, boolean isChecked);
        public void onSettingsClick(CameraDevice device);
        public void onFolderClick(CameraDevice device);
        public void onShareClick(CameraDevice device);
        public void onDeleteClick(CameraDevice device);
    }

    /**
     * Cached child views of one row, stored as the row's tag. device is the CameraDevice bound at
     * the last getView, or null for a title row, so title rows never match in turnOnSwitch or
     * turnOffSwitch.
     */
    private class ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView settingButton;
        public ImageView folderButton;
        public ImageView connectButton; // change button image for connect/disconnect
        public ImageView deleteButton;
        public ImageView shareButton;
        public FNSwitch deviceSwitch;
        public TextView nameText;
        public FrameLayout titleLayout;
        public TextView titleText;
        public CameraDevice device;
    }

    private ScreenScaler scaler;
    private ArrayList<ConnectionItem> items;
    private Activity activity;
    private ConnectionListener listener;
    /**
     * Used only to reach the rows on screen; while it is null, the switch methods only update
     * device.needsRefresh.
     */
    private FNListView listView;

    public ConnectionAdapter(Activity activity, ArrayList<ConnectionItem> items) {
        scaler = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Sets needsRefresh first so that a row bound later starts unchecked, then unchecks the first
     * visible row whose holder's device equals the given one. If no visible row matches, only the
     * flag changes.
     */
    public void turnOffSwitch(CameraDevice device) {
        device.needsRefresh = false;
        if (listView != null) {
            for (int index = 0; index < listView.getListChildCount(); index++) {
                View child = listView.getChildView(index);
                ViewHolder holder = (ViewHolder) child.getTag();
                // The null checks skip views without a holder and title rows, whose holder.device
                // is null.
                if (holder != null && holder.device != null && holder.device.equals(device)) {
                    holder.deviceSwitch.setChecked(false);
                    break;
                }
            }
        }
    }

    /**
     * Mirror of turnOffSwitch: sets needsRefresh to true and checks the switch of the first
     * matching visible row.
     */
    public void turnOnSwitch(CameraDevice device) {
        device.needsRefresh = true;
        if (listView != null) {
            for (int index = 0; index < listView.getListChildCount(); index++) {
                View child = listView.getChildView(index);
                ViewHolder holder = (ViewHolder) child.getTag();
                if (holder != null && holder.device != null && holder.device.equals(device)) {
                    holder.deviceSwitch.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * May stay null; every click handler in getView checks it before calling out.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setListView(FNListView listView) {
        this.listView = listView;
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
        return position;
    }

    /**
     * Returns true only for device rows; title rows are headers and are therefore disabled,
     * so only device rows take clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    /**
     * Header rows are the title items; isEnabled builds on this.
     */
    @Override
    public boolean isHeader(int position) {
        return items.get(position).isTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // Inflates and scales a new row only when the list has no recycled view to offer;
        // otherwise the stored holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_connectionitem, null);
            scaler.scaleView(view);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.ll_item);
            holder.titleLayout = (FrameLayout) view.findViewById(R.id.fl_title);
            holder.titleText = (TextView) view.findViewById(R.id.txt_title);
            holder.nameText = (TextView) view.findViewById(R.id.txt_name);
            holder.deviceSwitch = (FNSwitch) view.findViewById(R.id.sw);
            holder.settingButton = (ImageView) view.findViewById(R.id.img_setting);
            holder.folderButton = (ImageView) view.findViewById(R.id.img_folder);
            holder.connectButton = (ImageView) view.findViewById(R.id.img_connection);
            holder.deleteButton = (ImageView) view.findViewById(R.id.img_delete);
            holder.shareButton = (ImageView) view.findViewById(R.id.img_share);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Each of the three device branches below sets the visibility of all six row controls. A
        // recycled view therefore keeps no button from the item it showed before.
        ConnectionItem item = items.get(position);
        // Title rows hide the device layout and clear holder.device, so switch lookups skip them.
        if (item.isTitle) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.device = null;

        } else {
            holder.titleLayout.setVisibility(View.GONE);
            final CameraDevice device  = item.device;
            holder.device = device;
            holder.nameText.setText(device.name);
            holder.nameText.setSelected(true);

            // Connected device: the connect button becomes a disconnect button, and settings,
            // folder, switch and share are offered.
            if (item.type == ConnectionItem.ConnectionType.TYPE_CONNECTED) {
                holder.connectButton.setImageResource(R.drawable.connection_btn_disconnect);
                // A phone camera gets no disconnect button unless AppConfig.advancedMode is on.
                if (device.source == CameraDevice.CameraSource.CAMERA_PHONE && !AppConfig.advancedMode) {
                    holder.connectButton.setVisibility(View.GONE);
                } else {
                    holder.connectButton.setVisibility(View.VISIBLE);
                }
                holder.connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDisconnect(device);
                        }
                    }
                });
                holder.settingButton.setVisibility(View.VISIBLE);
                holder.settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSettingsClick(device);
                        }
                    }
                });
                holder.folderButton.setVisibility(View.VISIBLE);
                holder.folderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onFolderClick(device);
                        }
                    }
                });
                // The switch is hidden in advanced mode. Its checked state comes from
                // device.needsRefresh, which turnOnSwitch and turnOffSwitch keep up to date.
                holder.deviceSwitch.setVisibility(AppConfig.advancedMode ? View.GONE : View.VISIBLE);
                holder.deviceSwitch.setChecked(device.needsRefresh);
                holder.deviceSwitch.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(FNSwitch view, boolean checked) {
                        if (listener != null) {
                            // If the listener refuses the change, the switch is set back. Example:
                            // the user turns it on, onSwitchChange returns false, and
                            // setChecked(false) restores the old state.
                            if (!listener.onSwitchChange(device, checked)) {
                                view.setChecked(!checked);
                            }
                        }
                    }
                });
                // Share is offered only when the device has a url.
                holder.shareButton.setVisibility(device.url != null ? View.VISIBLE : View.GONE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onShareClick(device);
                        }
                    }
                });
                holder.deleteButton.setVisibility(View.GONE);

            } else if (item.type == ConnectionItem.ConnectionType.TYPE_SWITCHABLE) {
                // Switchable device: only connect, plus share when a url exists, are shown.
                holder.connectButton.setImageResource(R.drawable.connection_btn_connect);
                holder.connectButton.setVisibility(View.VISIBLE);
                holder.connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onConnect(device);
                        }
                    }
                });
                holder.shareButton.setVisibility(device.url != null ? View.VISIBLE : View.GONE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onShareClick(device);
                        }
                    }
                });
                holder.settingButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.deviceSwitch.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);

            } else if (item.type == ConnectionItem.ConnectionType.TYPE_NOT_FOUND) {
                // Device not found: only delete is shown, and it still passes the row's device to
                // onDeleteClick.
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteClick(device);
                        }
                    }
                });
                holder.connectButton.setVisibility(View.GONE);
                holder.settingButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.deviceSwitch.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
            }

            // The background comes from the item, so the caller decides each row's look.
            holder.itemLayout.setBackgroundResource(item.backgroundRes);
            holder.itemLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
