/*
 * Binds SettingRow entries to recycled row views. A header row shows only its title. A setting row
 * shows its name plus one of: a toggle switch (when the setting is valid), a status text, a
 * refresh icon, or a next arrow. Toggling a switch writes "on" or "off" on a background thread,
 * through the CameraDevice when there is one and through AppSettings otherwise. A progress dialog
 * is shown during the write, and FNFragmentManager.dispatchArray is called whether the write
 * succeeds or fails. isEnabled decides both which rows take list clicks and whether the next arrow
 * appears.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.Logger;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNSwitch;
import com.zenlavik.fnmulticam.widget.FNSwitch.OnCheckedChangeListener;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<SettingRow> rows;
	private CameraDevice controller;
	private ScreenScaler screen;

	public SettingListAdapter(final Activity activity, final ArrayList<SettingRow> rows, final CameraDevice controller) {
		// Same scaler arguments as the pager adapters.
		screen = new ScreenScaler(activity, 1080, 1920, 0);
		this.activity = activity;
		this.rows = rows;
		this.controller = controller;
	}
	
	/**
	 * Rebinds every row through notifyDataSetChanged.
	 */
	public void refresh(SettingItem... settings) {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(final int arg0) {
		return rows.get(arg0);
	}

	@Override
	public long getItemId(final int arg0) {
		// Row index used as id; ids are not stable across changes to rows.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// The row is inflated once and its children are cached in a ViewHolder on the tag. A
		// recycled view may come from a header or another kind of setting, so each branch below
		// sets every child's visibility.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_settingitem, null);
			screen.scaleView(convertView);
			
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.ll_item);
			holder.titleView = (TextView)convertView.findViewById(R.id.txt_title);
			holder.typeView = (TextView) convertView.findViewById(R.id.txt_type);
			holder.statusView = (TextView) convertView.findViewById(R.id.txt_status);
			holder.refreshIcon = (ImageView) convertView.findViewById(R.id.img_refresh);
			holder.nextIcon = (ImageView) convertView.findViewById(R.id.img_next);
			holder.switchView = (FNSwitch) convertView.findViewById(R.id.sw);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SettingRow row = rows.get(position);
		// A header hides the whole setting layout and shows only the title text.
		if (row.isHeader) {
			holder.rowLayout.setVisibility(View.GONE);
			holder.titleView.setText(row.title);
			holder.titleView.setVisibility(View.VISIBLE);
		}
		else {
			final ViewHolder holderRef = holder;
			final SettingItem setting = row.setting;
			
			holder.titleView.setVisibility(View.GONE);
			holder.typeView.setText(setting.getTitle(activity));

			//Activate switch
			if (setting.valid) {
				final boolean checked;
				holder.statusView.setVisibility(View.GONE);
				// Only the exact string "on" checks the switch; any other status leaves it
				// unchecked.
				checked = setting.status.equals("on");
				holder.switchView.setChecked(checked);
				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(FNSwitch sw, boolean isChecked) {
						final boolean newCheckState=isChecked;
						// The change goes ahead when there is no controller or when
						// checkIdle(true) returns true; otherwise the switch is set back to its
						// previous state.
						if (controller == null || controller.checkIdle(true)) {
							// The dialog opens before the worker starts and is dismissed after
							// either write path finishes.
							ProgressDialog2.show(activity, activity.getString(R.string.fn_title_progressdialog), activity.getString(R.string.fn_message_progressdialog));
							new Thread(new Runnable() {
								@Override
								public void run() {
									// These are the same strings the checked test above compares
									// against.
									String value = "";
									if (newCheckState) {
										value = "on";
									} else {
										value = "off";
									}
									// Only a null controller, or one whose checkIdle(true)
									// returned true, can reach this point.
									if (controller != null) {
										if (controller.setAppSetting(setting, value, true, true).success) {
											Logger.log("SettingListAdapter","set " + setting.type + ": " + value + " ==> success");
											// Dispatch happens on success and on failure alike, so
											// listeners hear about the setting either way.
											FNFragmentManager.dispatchArray(setting);
										} else {
											Logger.log("SettingListAdapter","set " + setting.type + ": " + value + " ==> fail");
											FNFragmentManager.dispatchArray(setting);
										}
									} else {
										boolean result = AppSettings.applySetting(setting, value, true);
										if (result) {
											Logger.log("SettingListAdapter","set " + setting.type + ": " + value + " ==> success");
											FNFragmentManager.dispatchArray(setting);
										} else {
											Logger.log("SettingListAdapter","set " + setting.type + ": " + value + "  ==> fail");
											FNFragmentManager.dispatchArray(setting);
										}
									}
									
									ProgressDialog2.dismiss();
								}
							}).start();
						} else {
							holderRef.switchView.setChecked(!newCheckState);
						}
					}
				});
				holder.switchView.setVisibility(View.VISIBLE);
			} else {
				// A setting that is not valid gets no switch. It shows its display value only when
				// showInMenu is set.
				holder.switchView.setVisibility(View.GONE);
				if (setting.showInMenu) {
					holder.statusView.setText(setting.getDisplayValue(activity));
					holder.statusView.setVisibility(View.VISIBLE);
				} else {
					holder.statusView.setVisibility(View.GONE);
				}
			}
			// A refresh icon and a next arrow never show together. The arrow appears only for rows
			// that isEnabled accepts.
			if (setting.hasListener) {
				holder.refreshIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setting.notifyListener();
					}
				});
				holder.refreshIcon.setVisibility(View.VISIBLE);
				holder.nextIcon.setVisibility(View.GONE);
			} else {
				holder.refreshIcon.setVisibility(View.GONE);
				holder.nextIcon.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
			}

			holder.rowLayout.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	@Override
	public boolean isEnabled(final int position) {
		final SettingRow row = rows.get(position);
		return !row.isHeader && row.setting.showInList && !row.setting.valid;
	}

	/**
	 * Cached child views of one inflated row.
	 */
	private class ViewHolder {
		public RelativeLayout rowLayout;
		public TextView titleView, typeView, statusView;
		public ImageView refreshIcon, nextIcon;
		public FNSwitch switchView;
	}
}
