/*
 * Builds a portrait list of places whose media can be browsed (connected remote and OTG cameras,
 * the local media and editing folders, an analysis entry and the app files folder) and opens the
 * one tapped. The static launchFolder runs first and may skip the list: in live mode it shows
 * LiveFragment, and in phone-only builds it can jump straight into one folder. Otherwise it shows
 * a new FolderFragment2, whose onCreateView wires the adapter and fills the shared folders list
 * through populateFolders, and onList refills that list from the devices it is given. The adapter
 * and the click listener both index into that one list, so a position means the same entry to
 * each.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.LaunchFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment.LocationType;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.analysis.TrackingHistoryFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

public class FolderFragment2 extends BaseFragment {


	private ScreenScaler screenScaler;

	private ListView listView;

	/**
	 * True only when editing is disabled and lite mode is off, and fixed when the class loads.
	 */
	private static final boolean isPhoneOnly = (!AppConfig.editingEnabled && !AppConfig.liteMode) ? true : false;

	/**
	 * Rebuilt in place by populateFolders, never replaced, so the adapter and click listener
	 * always read the current entries.
	 */
	private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();

	/**
	 * Counts remote and OTG cameras, keeping the last device seen of each source, so when a count
	 * is 1 the kept device is that single camera.
	 */
	public static void launchFolder(Context context, boolean isLive, boolean needAnimation) {


		int cameraCount = 0;
		CameraDevice theCamera = null;

		int otgCameraCount = 0;
		CameraDevice theOTGCamera = null;

		ArrayList<CameraDevice> connectedDevices = CameraDevice.getConnectedDevices();
		for (CameraDevice device : connectedDevices) {
			if (device.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
				cameraCount++;
				theCamera = device;
			}else if(device.source == CameraDevice.CameraSource.CAMERA_OTG) {
				otgCameraCount++;
				theOTGCamera = device;
			}

		}

		// showLive
		if (isLive) {
			LiveFragment.showFragment(true);
		} else {

			// Branch order matters: in a phone-only build with no remote camera, a non-null media
			// path wins even with one OTG camera attached, and the OTG branch is reached only when
			// both local paths are null.
			if(isPhoneOnly && cameraCount == 0 && MyApplication.mediaPath != null) {
				FolderFragment.show(context, LocationType.TYPE_LOCAL, MyApplication.mediaPath, null, null, null, null, false);
			}else if(isPhoneOnly && cameraCount == 0 && MyApplication.appFilesPath != null) {
				FolderFragment.show(context, LocationType.TYPE_LOCAL, MyApplication.appFilesPath, null, null, null, null, false);
			}else if (isPhoneOnly && cameraCount == 0 && otgCameraCount == 1) {
				FolderFragment.show(context, LocationType.TYPE_OTG, theOTGCamera.connection.rootPath, theOTGCamera.connection.rootFile, theOTGCamera, null, null, false);
			} else if (isPhoneOnly && cameraCount == 1) {
				FolderFragment.show(context, LocationType.TYPE_CAMERA, theCamera.connection.rootPath, null, theCamera, null, null, false);
			} else {
				FNFragmentManager.showFragment(new FolderFragment2(), needAnimation);
			}
		}
	}

	public FolderFragment2() {
		super();
	}

	/**
	 * With camerasFirst or camerasOnTop, camera entries come before local ones and the app files
	 * entry is left out; otherwise cameras come last. Remote and OTG devices both use the camera
	 * constructor, so both get TYPE_CAMERA, and devices of any other source get no entry.
	 */
	private void populateFolders(ArrayList<CameraDevice> devices) {

		// Clearing first keeps repeated calls from onList and onCreateView from adding duplicate
		// entries.
		folders.clear();

		if(AppConfig.camerasFirst || AppConfig.camerasOnTop) {
			for(CameraDevice device : devices) {
				if(device.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
					folders.add(new FolderItem(R.drawable.folder_camera, R.drawable.folder_camera_bg, device.name, device));
				}else if(device.source == CameraDevice.CameraSource.CAMERA_OTG) {
					folders.add(new FolderItem(R.drawable.folder_camera, R.drawable.folder_camera_bg, device.name, device));
				}
			}
		}


		if (MyApplication.mediaPath != null) {
			folders.add(new FolderItem(R.drawable.folder_local, R.drawable.folder_local_bg, AppConfig.phoneFolderTitle? getString(R.string.fn_title_phone_folder):getString(R.string.fn_title_phone_app_folder), MyApplication.mediaPath));

			// The editing entry is only offered alongside the media folder, since it sits inside
			// the media path check.
			if(AppConfig.editingEnabled && MyApplication.editingPath != null && !AppConfig.liteMode) {
				folders.add(new FolderItem(R.drawable.folder_local, R.drawable.folder_local_bg, getString(R.string.fn_editing_entrance), MyApplication.editingPath));
			}
		}

		if(AppConfig.trackingEnabled) {
			// The three-argument constructor leaves address null and sets TYPE_TRACKING, which is
			// how the click handler recognises this entry.
			folders.add(new FolderItem(R.drawable.folder_local, R.drawable.folder_local_bg, "ANALYSIS"));
		}

		if (MyApplication.appFilesPath != null && !(AppConfig.camerasFirst || AppConfig.camerasOnTop) && !AppConfig.liteMode) {
			folders.add(new FolderItem(R.drawable.folder_local_sd, R.drawable.folder_local_sd_bg, getString(R.string.fn_title_phone_sd_folder), MyApplication.appFilesPath));
		}

		if(!AppConfig.camerasFirst && !AppConfig.camerasOnTop) {
			for(CameraDevice device : devices) {
				if(device.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
					folders.add(new FolderItem(R.drawable.folder_camera, R.drawable.folder_camera_bg, device.name, device));
				}else if(device.source == CameraDevice.CameraSource.CAMERA_OTG) {
					folders.add(new FolderItem(R.drawable.folder_camera, R.drawable.folder_camera_bg, device.name, device));
				}
			}
		}


		// Tells the list to redraw with the rebuilt entries.
		folderAdapter.notifyDataSetChanged();
	}

	@Override
	public void onList(ArrayList<CameraDevice> devices) {
		populateFolders(devices);
	}

	@Override
	public void onBack() {
		LiveFragment.showFragment(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made once per fragment against a 1080 by 1920 reference size and reused for the layout
		// and for every inflated row.
		screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// lock portrait
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// get action bar
		getActionBar().setCoverMode(false);
		getActionBar().setLeftIcon(0, null);
		getActionBar().hideAll();

		// action bar title
		getActionBar().setTitleAndMsg(getString(R.string.fn_title_file_broswer), null);
		getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
		getActionBar().show();

		// inflate layout
		View layout = inflater.inflate(R.layout.fragment_folder_launch, null);

		screenScaler.scaleView(layout);

		listView = (ListView) layout.findViewById(R.id.lv);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setSelector(R.color.transparent);
		listView.setAdapter(folderAdapter);
		listView.setOnItemClickListener(itemClickListener);

		// Fills the list from the devices connected at the time the view is created.
		populateFolders(CameraDevice.getConnectedDevices());

		return layout;
	}

	@Override
	public void onDestroyView() {
		listView.setAdapter(null);
		super.onDestroyView();
	}

	private BaseAdapter folderAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FolderItem item = folders.get(position);
			ViewHolder vh = null;

			// A new row is inflated, scaled and has its child views looked up only once; recycled
			// rows reuse the holder stored in their tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_folderitem, null);
				screenScaler.scaleView(convertView);
				vh.background = (LinearLayout)convertView.findViewById(R.id.ll_bg);
				vh.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
				vh.title = (TextView) convertView.findViewById(R.id.txt);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// All three fields are set on every call because a recycled row still shows whatever
			// item it last held.
			vh.thumb.setImageResource(item.iconRes);
			vh.title.setText(item.title);
			vh.background.setBackgroundResource(item.backgroundRes);

			return convertView;
		}
	};
	private class ViewHolder {
		public LinearLayout background;
		public ImageView thumb;
		public TextView title;
	}
	/**
	 * Each constructor fixes type: tracking for the title-only form, camera for a device, local
	 * for a path. The camera form copies the device's connection root path and root file.
	 */
	private class FolderItem {
		public int iconRes;
		public int backgroundRes;
		public String title;
		public String address;
		public com.github.mjdev.libaums.fs.UsbFile config;
		public LocationType type;
		public CameraDevice camera; // set for camera sources
		public FolderItem(int iconRes, int backgroundRes, String title) {
			this.type = LocationType.TYPE_TRACKING;
			this.iconRes = iconRes;
			this.backgroundRes = backgroundRes;
			this.title = title;
		}
		public FolderItem(int iconRes, int backgroundRes, String title, CameraDevice camera) {
			this.type = LocationType.TYPE_CAMERA;
			this.iconRes = iconRes;
			this.backgroundRes = backgroundRes;
			this.title = title;
			this.address = camera.connection.rootPath;
			this.config = camera.connection.rootFile;
			this.camera = camera;
		}
		public FolderItem(int iconRes, int backgroundRes, String title, String address) {
			this.type = LocationType.TYPE_LOCAL;
			this.iconRes = iconRes;
			this.backgroundRes = backgroundRes;
			this.title = title;
			this.address = address;
			this.config = null;
			this.camera = null;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			FolderItem item = folders.get(position);

			// Entries without a camera always proceed; camera entries proceed only when the camera
			// can enter playback mode, otherwise the tap does nothing.
			if (item.camera == null || item.camera.canEnterMode(true, CameraDevice.CaptureMode.MODE_PLAYBACK)) {

				// The analysis entry is matched first, by its null address and tracking type.
				if(item.address == null && item.type.equals(LocationType.TYPE_TRACKING) && AppConfig.trackingEnabled) {
					TrackingHistoryFragment.show(getContext(), getActivity().getApplication(), MyApplication.mediaPath, item.camera, false);
				}else if(item.address.equals(MyApplication.editingPath)) {
					LaunchFragment.start(getContext(), item.type, MyApplication.mediaPath, null, item.camera, null, null, false);
				}else if(item.camera != null && item.camera.source == CameraDevice.CameraSource.CAMERA_OTG) {
					FolderFragment.show(getContext(), item.type, item.address, item.config, item.camera, null, null, false);
				}else {
					FolderFragment.show(getContext(), item.type, item.address, null, item.camera, null, null, false);
				}
			}
		}
	};
}
