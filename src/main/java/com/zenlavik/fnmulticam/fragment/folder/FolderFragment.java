/*
 * Shows a media folder browser for phone storage, remote cameras and USB OTG cameras, grouping
 * files into swipeable tab pages (all, video, photo, and an optional fourth page) in list, grid or
 * map view. The static show and showWithItems methods build each instance, fill its fields and the
 * folder popup, and hand it to FNFragmentManager. onCreateView then asks FileManager for a
 * listing. The results come back through onFlaggedItems, which may descend into a folder or fetch
 * more, then fill the shared pages list through groupFilesByDate or groupFilesByType;
 * FileListPagerAdapter reads that same list. Selection mode shares, downloads or deletes files,
 * while editing mode turns the selected files into clips for EditingFragment.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraSource;
import com.zenlavik.fnmulticam.camera.CameraDevice.CaptureMode;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment.EditingStatus;
import com.zenlavik.fnmulticam.fragment.editing.RecorderFragment;
import com.zenlavik.fnmulticam.fragment.folder.MapFileView.OnMapReadyListener;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment.DeleteCallback;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.DialogBuilder.ButtonListener;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarListener;
import com.zenlavik.fnmulticam.widget.FNActionBar.PopupItem;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.common.Logger;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.FNEditingManager;
import com.alrivel.fnediting.clips.Clip;
import com.alrivel.fnediting.clips.ImageClip;
import com.alrivel.fnediting.clips.PhotoClip;
import com.alrivel.fnediting.clips.VideoClip;
import com.alrivel.fnediting.clips.VideoTrimClip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Folder view fragment
 */
public class FolderFragment extends BaseFragment implements DeleteCallback {
	/**
	 * Also the starting value that both grouping methods give hideTabs each time they run.
	 */
	private static final boolean DEBUG = AppConfig.DEBUG;

	/**
	 * When set, the next onCreateView reloads the listing even when the fragment is not newly
	 * created; it is cleared right after the request.
	 */
	public static boolean reloadOnCreate = false;

	/**
	 * Static, so the chosen tab carries over to the next FolderFragment instance that
	 * showWithItems creates; it is reset to 0 before a paired-files reload.
	 */
	static private int currentPageIndex = 0;

	private FNViewPager viewPager;

	/**
	 * Set in onCreate and cleared once the first listing is requested, so a view rebuilt from the
	 * back stack regroups currentFiles instead of listing again.
	 */
	private boolean firstCreate;
	private boolean selectionMode;
	/**
	 * When true, the tab bar is hidden, paging is disabled and page changes are not saved. The
	 * grouping loops only clear it, when two consecutive non-folder files differ in type, so it
	 * can only be true when DEBUG is true.
	 */
	private boolean hideTabs = DEBUG;

	private ScreenScaler screenAdapter;
	private FileManager mediaRepository;

	private LinearLayout tabBar;
	private RelativeLayout controlBar;

	private ImageView allTab, videoTab, photoTab, backupTab;
	private ImageView leftButton, centerButton, rightButton;

	private MapFileView mapView;

	/**
	 * Folder entries kept by onFlaggedItems when a paired-files listing held only folders;
	 * groupFilesByType needs this to be non-null and takes its page count from its size.
	 */
	private ArrayList<FileInfo> pendingFolders;
	/**
	 * Files whose thumbnail was missing when onItem saw them; refreshAdapter passes this list to
	 * the adapter on every resume, page change and regroup.
	 */
	private ArrayList<FileInfo> missingFiles;

	/**
	 * The adapter gets this same list object in onCreate, so the grouping methods and resetPages
	 * must change it in place and never assign a new list.
	 */
	private ArrayList<PageData> pages = new ArrayList<PageData>();
	/**
	 * The most recent listing; the delete callbacks remove entries from it, and it is regrouped
	 * when the view is rebuilt.
	 */
	private ArrayList<FileInfo> currentFiles;
	private String currentPath;

	private FileListPagerAdapter fileAdapter;

	// action bar items for folder selection
	private FNActionBar.PopupItem[] folderItems;
	/**
	 * Index into folderItems of the location being shown, used for the action bar title; onList
	 * shifts it down when earlier camera entries are removed.
	 */
	private int selectedFolderIndex;

	/**
	 * Chooses between download and share on the left button and, for TYPE_CAMERA with pairedFiles,
	 * switches to grouping by folder name.
	 */
	private LocationType locationType;
	private com.github.mjdev.libaums.fs.UsbFile usbFolder;
	private CameraDevice cameraDevice;

	/**
	 * True when the fragment was opened from show() or the folder popup, and false when opened by
	 * tapping a subfolder. It controls the automatic descent into a single folder and the camera
	 * reset on back.
	 */
	private boolean openedDirectly;
	private EditingMode editingType;
	private EditingStatus editingStatus;
	/**
	 * Always derived as editingType != null; when it is true, camera entries are left out of the
	 * popup, tabs are locked and file taps start selection.
	 */
	private boolean editingMode;

	/**
	 * Builds the folder popup and the selected index, then shows the fragment. Each
	 * selectedFolderIndex assignment reads items.size() just before the matching add, so it is the
	 * index of that entry. For example, with no embedded or OTG camera, mediaPath and
	 * externalStoragePath set, one remote camera and path equal to externalStoragePath, the items
	 * are [media, external, camera] and the index is 1. If nothing matches, the index stays 0.
	 * path must be non-null whenever one of the storage paths is set.
	 */
	public static void show(Context context, LocationType location, String path, com.github.mjdev.libaums.fs.UsbFile usbFolder, CameraDevice cameraDevice,
			EditingMode editingType, EditingStatus editingStatus, boolean reload) {
		FolderFragment fragment = new FolderFragment();
		fragment.locationType = location;
		fragment.currentPath = path;
		fragment.usbFolder = usbFolder;
		fragment.cameraDevice = cameraDevice;
		fragment.openedDirectly = true;
		fragment.selectedFolderIndex = 0;
		fragment.editingType = editingType;
		fragment.editingStatus = editingStatus;
		fragment.editingMode = editingType != null;

		ArrayList<CameraDevice> sources = CameraDevice.getConnectedDevices();

		ArrayList<FNActionBar.PopupItem> items = new ArrayList<FNActionBar.PopupItem>();

		// With an embedded or OTG camera build, camera entries come first in the popup; otherwise
		// the loop near the end of the method appends them last. Camera entries are skipped in
		// editing mode.
		if (AppConfig.embeddedCamera || AppConfig.otgCamera) {
			for (CameraDevice obj : sources) {
				// The last four constructor arguments are read back by onItemSelected as
				// userInfo[0..3]: location, path, USB folder and camera. Remote cameras have no
				// USB folder.
				if (obj.source == CameraSource.CAMERA_REMOTE && fragment.editingMode == false) {
					if (cameraDevice != null && cameraDevice.equals(obj)) {
						fragment.selectedFolderIndex = items.size();
					}
					items.add(new FNActionBar.PopupItem(
							R.drawable.actionbar_folder_camera,
							obj.name,
							obj.connection.rootPath,
							R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg,
							R.color.actionbar_popup_title,
							R.color.actionbar_popup_msg,
							LocationType.TYPE_CAMERA, obj.connection.rootPath, null, obj));
				}
				else if (obj.source == CameraSource.CAMERA_OTG && fragment.editingMode == false) {
					// OTG cameras also carry their root UsbFile, which onItemSelected passes on so
					// the listing can be read over USB.
					if (cameraDevice != null && cameraDevice.equals(obj)) {
						fragment.selectedFolderIndex = items.size();
					}
					items.add(new FNActionBar.PopupItem(
							R.drawable.actionbar_folder_camera,
							obj.name,
							obj.connection.rootPath,
							R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg,
							R.color.actionbar_popup_title,
							R.color.actionbar_popup_msg,
							LocationType.TYPE_CAMERA, obj.connection.rootPath, obj.connection.rootFile, obj));
				}
			}
		}

		// The phone media folder entry is selected only when no camera was given and the path
		// matches exactly.
		if (MyApplication.mediaPath != null) {
			if (cameraDevice == null && path.equals(MyApplication.mediaPath)) {
				fragment.selectedFolderIndex = items.size();
			}
			items.add(new FNActionBar.PopupItem(
					R.drawable.actionbar_folder_local,
					context.getString(AppConfig.legacyPhoneTitle ? R.string.fn_title_phone_folder : R.string.fn_title_phone_app_folder),
					MyApplication.mediaPath,
					R.color.actionbar_pop_item_start_bg,
					R.color.actionbar_pop_item_end_bg,
					R.color.actionbar_popup_title,
					R.color.actionbar_popup_msg,
					LocationType.TYPE_LOCAL, MyApplication.mediaPath, null, null));
		}

		// Left out when legacyPhoneTitle is set, because the media entry above already uses the
		// plain phone-folder title in that case.
		if (MyApplication.externalStoragePath != null && !AppConfig.legacyPhoneTitle) {
			if (cameraDevice == null && path.equals(MyApplication.externalStoragePath)) {
				fragment.selectedFolderIndex = items.size();
			}
			items.add(new FNActionBar.PopupItem(
					R.drawable.actionbar_folder_local,
					context.getString(R.string.fn_title_phone_folder),
					MyApplication.externalStoragePath,
					R.color.actionbar_pop_item_start_bg,
					R.color.actionbar_pop_item_end_bg,
					R.color.actionbar_popup_title,
					R.color.actionbar_popup_msg,
					LocationType.TYPE_LOCAL, MyApplication.externalStoragePath, null, null));
		}

		// The app files folder is offered only when no embedded camera, OTG camera or paired-files
		// mode is configured.
		if (MyApplication.appFilesPath != null && !AppConfig.embeddedCamera && !AppConfig.otgCamera && !AppConfig.pairedFiles) {
			if (cameraDevice == null && path.equals(MyApplication.appFilesPath)) {
				fragment.selectedFolderIndex = items.size();
			}
			items.add(new FNActionBar.PopupItem(
					R.drawable.actionbar_folder_local_sd,
					context.getString(R.string.fn_title_phone_sd_folder),
					MyApplication.appFilesPath,
					R.color.actionbar_pop_item_start_bg,
					R.color.actionbar_pop_item_end_bg,
					R.color.actionbar_popup_title,
					R.color.actionbar_popup_msg,
					LocationType.TYPE_LOCAL, MyApplication.appFilesPath, null, null));
		}

		if (!AppConfig.embeddedCamera && !AppConfig.otgCamera) {
			for (CameraDevice obj : sources) {
				if (obj.source == CameraSource.CAMERA_REMOTE && fragment.editingMode == false) {
					if (cameraDevice != null && cameraDevice.equals(obj)) {
						fragment.selectedFolderIndex = items.size();
					}
					items.add(new FNActionBar.PopupItem(
							R.drawable.actionbar_folder_camera,
							obj.name,
							obj.connection.rootPath,
							R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg,
							R.color.actionbar_popup_title,
							R.color.actionbar_popup_msg,
							LocationType.TYPE_CAMERA, obj.connection.rootPath, null, obj));
				}
				else if (obj.source == CameraSource.CAMERA_OTG && fragment.editingMode == false) {
					if (cameraDevice != null && cameraDevice.equals(obj)) {
						fragment.selectedFolderIndex = items.size();
					}
					items.add(new FNActionBar.PopupItem(
							R.drawable.actionbar_folder_camera,
							obj.name,
							obj.connection.rootPath,
							R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg,
							R.color.actionbar_popup_title,
							R.color.actionbar_popup_msg,
							LocationType.TYPE_CAMERA, obj.connection.rootPath, obj.connection.rootFile, obj));

				}
			}
		}

		// onCreateView indexes folderItems[selectedFolderIndex], so at least one entry must have
		// been added above.
		fragment.folderItems = items.toArray(new FNActionBar.PopupItem[items.size()]);
		FNFragmentManager.showFragment(fragment, reload);
	}

	/**
	 * Opens another location or a subfolder while keeping the existing popup entries and their
	 * selection, so the action bar title stays the same. When reload is true, FolderFragment.class
	 * is passed to replaceFragment; otherwise null is passed.
	 */
	public static void showWithItems(FNActionBar.PopupItem[] items, int selection, LocationType location, String path,
			com.github.mjdev.libaums.fs.UsbFile usbFolder, CameraDevice cameraDevice,
			boolean openedDirectly, EditingMode editingType, EditingStatus editingStatus, boolean reload) {

		FolderFragment fragment = new FolderFragment();
		fragment.folderItems = items;
		fragment.selectedFolderIndex = selection;

		fragment.locationType = location;
		fragment.currentPath = path;
		fragment.usbFolder = usbFolder;
		fragment.cameraDevice = cameraDevice;
		fragment.openedDirectly = openedDirectly;
		fragment.editingType = editingType;
		fragment.editingStatus = editingStatus;
		fragment.editingMode = editingType != null;
		FNFragmentManager.replaceFragment(fragment, reload ? FolderFragment.class : null);
	}

	/* ------------------- Local Popup Helper ---------------------- */
	private ActionBarListener actionBarListener = new ActionBarListener() {

		@Override
		public void onBarClick() {
			// The popup opens only when there is more than one location to choose from.
			if (folderItems.length > 1) {
				getActionBar().showPopup(folderItems, true);
			}
		}

		@Override
		public void onItemSelected(PopupItem item, int position) {
			Object[] data = item.userInfo;
			Logger.debug("FolderFragment", String.valueOf(data.length));
			// A userInfo holding a single ViewMode comes from the view-mode popup; map mode is not
			// saved, so the next launch goes back to list or grid.
			if (data.length == 1 && data[0] instanceof ViewMode) {
				ViewMode mode = (ViewMode) data[0];
				if (mode != ViewMode.MODE_MAP) {
					Preferences.putInt("folder_mode", mode.ordinal());
				}
				setViewMode(mode);
			}
			else if (data.length > 3) {
				CameraDevice camera = (CameraDevice) data[3];

				if (camera != null && !camera.canEnterMode(true, CaptureMode.MODE_PLAYBACK)) {
					return;
				}

				// Only OTG cameras pass the UsbFile from userInfo[2]; every other location passes
				// null. The new instance counts as opened directly and replaces this one.
				if (camera != null && camera.source == CameraSource.CAMERA_OTG) {
					FolderFragment.showWithItems(folderItems, position, (LocationType) data[0], (String) data[1], (com.github.mjdev.libaums.fs.UsbFile) data[2],
							camera,
							true, editingType, editingStatus, true);
				}
				else {
					FolderFragment.showWithItems(folderItems, position, (LocationType) data[0], (String) data[1], null, camera,
							true, editingType, editingStatus, true);
				}
			}
		}
	};

	private PopupItem[] modeItems;
	private ViewMode viewMode;

	/**
	 * Applies a view mode to the pager, tab bar, map view and the two right-hand action bar icons.
	 * List and grid differ only in icon and adapter mode, while map hides the pager and tabs. It
	 * is called again after each regroup and when selection ends, because icon visibility depends
	 * on hasSelectableFile.
	 */
	private void setViewMode(ViewMode mode) {
		viewMode = mode;

		int modeIconId = R.drawable.folder_btn_mode_list;

		switch (mode) {
		case MODE_LIST:
			modeIconId = R.drawable.folder_btn_mode_list;
			// icon depends on whether there are files
			if (AppConfig.hideSelectAllWhenEmpty && !hasSelectableFile()) {
				getActionBar().setRightIcon1(0, null);
			}
			else {
				getActionBar().setRightIcon1(R.drawable.file_btn_select_all, selectAllListener);
			}

			viewPager.setVisibility(View.VISIBLE);
			viewPager.setCanSelect(!hideTabs);
			tabBar.setVisibility(hideTabs ? View.GONE : View.VISIBLE);
			fileAdapter.setViewMode(mode);
			break;

		case MODE_GRID: {
			modeIconId = R.drawable.folder_btn_mode_grid;
			// icon depends on whether there are files
			if (AppConfig.hideSelectAllWhenEmpty && !hasSelectableFile()) {
				getActionBar().setRightIcon1(0, null);
			}
			else {
				getActionBar().setRightIcon1(R.drawable.file_btn_select_all, selectAllListener);
			}

			viewPager.setVisibility(View.VISIBLE);
			viewPager.setCanSelect(!hideTabs);
			tabBar.setVisibility(hideTabs ? View.GONE : View.VISIBLE);
			fileAdapter.setViewMode(mode);
			break;
		}

		case MODE_MAP: {
			modeIconId = R.drawable.folder_btn_mode_map;
			getActionBar().setRightIcon1(0, null);

			viewPager.setVisibility(View.GONE);
			tabBar.setVisibility(View.GONE);
			break;
		}

		}

		// mapView exists only when modeMenuEnabled. If the map is not ready yet, the listener
		// reads currentFiles when the map reports ready, not now.
		if (mapView != null) {
			if (mode == ViewMode.MODE_MAP) {
				mapView.setVisibility(View.VISIBLE);
				if (mapView.isMapReady()) {
					mapView.setFiles(currentFiles);
				}
				else {
					mapView.setOnMapReadyListener(new OnMapReadyListener() {

						@Override
						public void onMapReady(MapFileView view) {
							view.setFiles(currentFiles);
						}
					});
				}
			}
			else {
				mapView.setVisibility(View.GONE);
			}
		}
		// The mode icon is hidden under the same empty-page rule as select-all, so an empty page
		// shows neither icon.
		if (AppConfig.hideSelectAllWhenEmpty && !hasSelectableFile()) {
			getActionBar().setRightIcon2(0, null);
		}
		else {
			getActionBar().setRightIcon2(modeIconId, modeClickListener);
		}

		// In editing mode the page is fixed by status: preview and video editing go to page 1,
		// image to 2 and audio to 3; page 3 exists only because resetPages adds an extra page for
		// audio. The page listener is called directly because it is attached only in onResume,
		// which runs after onCreateView calls this method.
		if (this.editingMode) {
			//set default tab
			if (this.editingType == EditingMode.VIDEO_EDITING) {
				if (this.editingStatus == EditingStatus.STATUS_PREVIEW || this.editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
					viewPager.setCurrentItem(1);
					pageChangeListener.onPageSelected(1);
				}
				else if (this.editingStatus == EditingStatus.STATUS_IMAGE) {
					viewPager.setCurrentItem(2);
					pageChangeListener.onPageSelected(2);
				}
				else if (this.editingStatus == EditingStatus.STATUS_AUDIO) {
					viewPager.setCurrentItem(3);
					pageChangeListener.onPageSelected(3);
				}
			}
			else if (this.editingType == EditingMode.PHOTO_EDITING) {
				viewPager.setCurrentItem(2);
				pageChangeListener.onPageSelected(2);
			}

			viewPager.setCanSelect(false);
			tabBar.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener modeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shows the list, grid and (if present) map entries; each carries a single ViewMode as
			// userInfo for the ViewMode branch of onItemSelected.
			getActionBar().showPopup(modeItems, true);
		}
	};

	private View.OnClickListener selectAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Scans the current page and stops at the first non-folder item. folderOnly records
			// whether a folder was seen before that, which picks the toast when no file is found.
			// A page with files enters selection mode with no item preselected.
			PageData page = pages.get(viewPager.getCurrentItem());
			boolean noFile = true;
			boolean folderOnly = false;
			for (GridItem item : page.items) {
				if (!item.header) {
					if (item.mediaFile.fileType == FileType.TYPE_FOLDER) {
						folderOnly = true;
					}
					else {
						noFile = false;
						break;
					}
				}
			}
			if (!noFile) {
				setSelectionMode(true, -1, false);
			}
			else if (folderOnly) {
				MyApplication.showToast(R.string.fn_msg_folder_can_not_selected, 0);
			}
			else {
				MyApplication.showToast(R.string.fn_msg_no_files, 0);
			}
		}
	};

	/**
	 * position is the item to select first, or -1 for none; allMode is passed straight to the
	 * adapter. Turning selection on hides the tabs and, outside editing mode, every action bar
	 * icon. Turning it off restores the location title and then calls setViewMode so the right
	 * icons and the editing-mode page lock are set up again.
	 */
	private void setSelectionMode(boolean enabled, int position, boolean allMode) {
		selectionMode = enabled;
		fileAdapter.setSelectionMode(enabled, position, allMode);
		if (enabled) {
			// Remote locations offer download on the left button; local locations offer share.
			leftButton.setImageResource((locationType == LocationType.TYPE_CAMERA || locationType == LocationType.TYPE_OTG) ?
					R.drawable.file_btn_download : R.drawable.file_btn_share);

			tabBar.setVisibility(View.GONE);
			controlBar.setVisibility(View.VISIBLE);
			updateSelectionBar();
			if (!this.editingMode) {
				getActionBar().hideAll();
			}
		}
		else {
			controlBar.setVisibility(View.GONE);
			tabBar.setVisibility(hideTabs ? View.GONE : View.VISIBLE);

			// restore action bar
			getActionBar().setTitleAndMsg(folderItems[selectedFolderIndex].title, folderItems[selectedFolderIndex].message);
			getActionBar().setTitleListener(folderItems.length > 1 ? actionBarListener : null, folderItems.length > 1);

			// restore view mode
			setViewMode(viewMode);
		}
	}

	/* ------------------- Fragment Native Methods ---------------------- */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Scales the layout against a 1080x1920 reference screen.
		screenAdapter = new ScreenScaler(getActivity(), 1080, 1920, 0);

		mediaRepository = FileManager.getInstance();

		// Pages must exist before the adapter is built, because the adapter keeps a reference to
		// this list. Fields such as locationType and editingMode were already set by show or
		// showWithItems.
		resetPages(3);

		// viewMode is still null here; onCreateView reads the saved mode and applies it through
		// setViewMode.
		fileAdapter = new FileListPagerAdapter(getActivity(), locationType, viewMode, pages, cameraDevice, editingMode);
		fileAdapter.setOnItemClickListener(popupListener);
		fileAdapter.setOnItemLongClickListener(itemLongClickListener);

		missingFiles = new ArrayList<FileInfo>();

		// The map mode entry is offered only when modeMenuEnabled and the fragment is not in
		// editing mode.
		if (AppConfig.modeMenuEnabled && !editingMode) {
			modeItems = new PopupItem[] {
					new PopupItem(R.drawable.folder_mode_list, getString(R.string.fn_title_list_mode), null, R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg, ViewMode.MODE_LIST),
					new PopupItem(R.drawable.folder_mode_grid, getString(R.string.fn_title_grid_mode), null, R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg, ViewMode.MODE_GRID),
					new PopupItem(R.drawable.folder_mode_map, getString(R.string.fn_title_map_mode), null, R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg, ViewMode.MODE_MAP),
			};
		}
		else {
			modeItems = new PopupItem[] {
					new PopupItem(R.drawable.folder_mode_list, getString(R.string.fn_title_list_mode), null, R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg, ViewMode.MODE_LIST),
					new PopupItem(R.drawable.folder_mode_grid, getString(R.string.fn_title_grid_mode), null, R.color.actionbar_pop_item_start_bg,
							R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg, ViewMode.MODE_GRID)
			};
		}

		firstCreate = true;
		selectionMode = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The folder screen is locked to portrait and resets the shared action bar before its own
		// icons are set.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setCoverMode(false);

		// setup action bar
		getActionBar().hideAll();
		getActionBar().setTitleAndMsg(folderItems[selectedFolderIndex].title, folderItems[selectedFolderIndex].message);
		getActionBar().setTitleListener(folderItems.length > 1 ? actionBarListener : null, folderItems.length > 1);
		getActionBar().setMsg(currentPath);
		getActionBar().setLeftIcon(0, null);
		getActionBar().show();

		// setup view pager
		View content = inflater.inflate(R.layout.fragment_folder, null);
		screenAdapter.scaleView(content);

		viewPager = (FNViewPager) content.findViewById(R.id.vp);

		tabBar = (LinearLayout) content.findViewById(R.id.ll_tab);
		controlBar = (RelativeLayout) content.findViewById(R.id.ll_ctrl);

		allTab = (ImageView) content.findViewById(R.id.img_all);
		videoTab = (ImageView) content.findViewById(R.id.img_video);
		photoTab = (ImageView) content.findViewById(R.id.img_photo);
		backupTab = (ImageView) content.findViewById(R.id.img_backup);
		leftButton = (ImageView) content.findViewById(R.id.img_left);
		centerButton = (ImageView) content.findViewById(R.id.img_center);
		rightButton = (ImageView) content.findViewById(R.id.img_right);

		// The map view is added on top of the inflated layout and kept hidden until map mode is
		// chosen.
		if (AppConfig.modeMenuEnabled) {
			mapView = new MapFileView(getContext());
			// setup map view
			mapView.setVisibility(View.GONE);

			ViewGroup.LayoutParams params;
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mapView.setLayoutParams(params);
			((ViewGroup) content).addView(mapView);
			mapView.setDevice(cameraDevice, locationType);
		}

		if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
			allTab.setImageResource(R.drawable.folder_btn_lock);
		}

		allTab.setOnClickListener(toolbarListener);
		videoTab.setOnClickListener(toolbarListener);
		photoTab.setOnClickListener(toolbarListener);
		backupTab.setOnClickListener(toolbarListener);
		leftButton.setOnClickListener(toolbarListener);
		centerButton.setOnClickListener(toolbarListener);
		rightButton.setOnClickListener(toolbarListener);

		fileAdapter.setViewPager(viewPager);

		viewPager.setAdapter(fileAdapter);

		// The saved value is an ordinal of ViewMode, so reordering that enum changes the meaning
		// of stored preferences.
		int listMode = Preferences.getInt("folder_mode", ViewMode.MODE_LIST.ordinal());
		viewMode = ViewMode.values()[listMode];
		setViewMode(viewMode);

		// A full listing is requested only on first creation or when reloadOnCreate is set. The
		// progress dialog shown here is dismissed at the end of groupFilesByDate or
		// groupFilesByType, once the results are grouped.
		if (firstCreate || reloadOnCreate) {
			if (AppConfig.pairedFiles) {
				currentPageIndex = 0;
			}
			// load current folder at first launch
			ProgressDialog2.show(getActivity(), getString(R.string.fn_title_progressdialog),
					getString(R.string.fn_message_progressdialog));

			// In paired-files camera mode the listing always starts from the camera root, whatever
			// path was passed in.
			if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
				this.currentPath = this.cameraDevice.connection.rootPath;
				mediaRepository.listFiles(this.cameraDevice, this.currentPath, null, false, false, true);
			}
			else if (this.cameraDevice != null && this.cameraDevice.source == CameraSource.CAMERA_OTG) {
				mediaRepository.listFiles(this.cameraDevice, this.currentPath, this.usbFolder, true, false, true);
			}
			else {
				mediaRepository.listFiles(this.cameraDevice, this.currentPath, null, false, false, true);
			}
			firstCreate = false;
			reloadOnCreate = false;
		}
		else {
			if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
				this.currentPath = pathForTab(currentPageIndex);
				getActionBar().setMsg(this.currentPath);
			}
			groupFilesByDate(currentFiles);
		}

		return content;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter before the view is destroyed. The adapter belongs to the fragment
		// and is attached again in the next onCreateView.
		viewPager.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Clears the adapter's selection state through refreshCache when the fragment leaves the
		// foreground.
		clearAdapterSelection();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page listener is attached only here, so earlier setCurrentItem calls in onCreateView
		// do not reach it.
		viewPager.setOnPageChangeListener(pageChangeListener);
		// Restores the saved tab without animation; with tabs hidden the first page is always
		// used.
		viewPager.setCurrentItem(hideTabs ? 0 : currentPageIndex, false);
		updateTabSelection();
		refreshAdapter();
	}

	@Override
	public void onBack() {
		// Back first leaves selection mode, then leaves map mode for the saved list or grid mode,
		// and only then leaves the fragment.
		if (selectionMode) {
			setSelectionMode(false, -1, false);
		}
		else if (viewMode == ViewMode.MODE_MAP) {
			int listMode = Preferences.getInt("folder_mode", ViewMode.MODE_LIST.ordinal());
			setViewMode(ViewMode.values()[listMode]);
		}
		else {
			// Only an instance opened directly on a camera resets it, on a background thread;
			// subfolder instances leave the camera alone.
			if (openedDirectly && cameraDevice != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						cameraDevice.reset();
					}
				}).start();
			}

			super.onBack();
		}
	}

	/* ------------------- Event Handlers -------------------- */
	private String pathForTab(int index) {
		String path;
		switch (index) {
		case 0: // ALL
			path = "/Lock/";
			break;
		case 1: // Video
			path = "/DCIM/";
			break;
		case 2: // Photo
			path = "/Photo/";
			break;
		case 3:
			path = "/Backup/";
			break;
		default:
			path = "/";
			break;
		}
		return path;
	}

	private View.OnClickListener toolbarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// Tab taps switch pages; in paired-files camera mode they also show that tab's folder
			// path in the action bar.
			if (id == R.id.img_all) {
				viewPager.setCurrentItem(0);
				if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
					currentPath = pathForTab(0);
					getActionBar().setMsg(currentPath);
				}
			}
			else if (id == R.id.img_video) {
				viewPager.setCurrentItem(1);
				if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
					currentPath = pathForTab(1);
					getActionBar().setMsg(currentPath);
				}
			}
			else if (id == R.id.img_photo) {
				viewPager.setCurrentItem(2);
				if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
					currentPath = pathForTab(2);
					getActionBar().setMsg(currentPath);
				}
			}
			else if (id == R.id.img_backup) {
				// The backup tab works only when a fourth page exists; groupFilesByType adds it
				// when more than three folders were found.
				if (pages.size() >= 4) {
					viewPager.setCurrentItem(3);
					if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
						currentPath = pathForTab(3);
						getActionBar().setMsg(currentPath);
					}
				}
			}
			else if (id == R.id.img_left) {
				// Captured as final so the dialog callback acts on the selection as it was when
				// the button was pressed.
				final ArrayList<GridItem> selected = fileAdapter.getSelectedItems();

				if (locationType == LocationType.TYPE_CAMERA || locationType == LocationType.TYPE_OTG) {
					DialogHelper.showMessageWithTwoButtons(getActivity(), null,
							getString(selected.size() > 1 ? R.string.fn_msg_file_download : R.string.fn_msg_file_download_single),
							Gravity.CENTER, getString(R.string.fn_btn_download), new ButtonListener() {

								@Override
								public void onButtonClicked(DialogBuilder dialog, int index) {
									for (GridItem item : selected) {
										FileInfo fileInfo = item.mediaFile;

										File file = fileInfo.getFile();
										// Only files that are not on disk and still have startTime
										// -1 are queued. The range starts at the cached length and
										// ends at the file size; for example, a 10,000-byte file
										// with 4,096 bytes cached gets startTime 4096 and endTime
										// 10000.
										if (!file.exists() && fileInfo.startTime == -1) {
											fileInfo.startTime = fileInfo.getFileCache().length();
											fileInfo.endTime = fileInfo.size;

											cameraDevice.copyFile(fileInfo, false, 1, true);
										}
									}
									fileAdapter.notifyDataSetChanged();
									setSelectionMode(false, -1, false);
								}

							}, getString(R.string.fn_btn_cancel), null);
				}
				else {
					// Local files are shared at once with no confirmation.
					FileInfo[] files = new FileInfo[selected.size()];
					for (int i = 0; i < selected.size(); i++) {
						files[i] = selected.get(i).mediaFile;
					}
					mediaRepository.share(getActivity(), files);
				}
			}
			else if (id == R.id.img_center) {
				// The center button toggles: it passes allMode false when everything is already
				// selected and true otherwise.
				if (fileAdapter.isAllSelected()) {
					setSelectionMode(true, -1, false);
				}
				else {
					setSelectionMode(true, -1, true);
				}
			}
			else if (id == R.id.img_right) {
				final ArrayList<GridItem> selected = fileAdapter.getSelectedItems();

				String msg;
				// Paired camera files use their own delete wording.
				if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
					msg = getString(selected.size() > 1 ? R.string.fn_msg_pair_file_delete : R.string.fn_msg_pair_file_delete_single);
				}
				else {
					msg = getString(selected.size() > 1 ? R.string.fn_msg_file_delete : R.string.fn_msg_file_delete_single);
				}

				DialogHelper.showMessageWithTwoButtons(getActivity(), null,
						msg,
						Gravity.CENTER, getString(R.string.fn_btn_delete), new ButtonListener() {

							@Override
							public void onButtonClicked(DialogBuilder dialog, int index) {
								FileInfo[] files = new FileInfo[selected.size()];
								for (int i = 0; i < files.length; i++) {
									files[i] = selected.get(i).mediaFile;
								}

								// The selection is cleared before deleting. The outcome comes back
								// through onLists and onDelete, which update currentFiles and
								// regroup.
								clearAdapterSelection();

								mediaRepository.deleteFiles(cameraDevice, getActivity(), files);

								setSelectionMode(false, -1, false);
							}

						}, getString(R.string.fn_btn_cancel), null);
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			// With tabs hidden, the saved index is left alone so the user's tab choice survives
			// until tabs are shown again.
			if (!hideTabs) {
				currentPageIndex = index;
			}

			if ((AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA)) {
				currentPath = pathForTab(currentPageIndex);
				getActionBar().setMsg(currentPath);
			}
			updateTabSelection();
			refreshAdapter();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};

	/**
	 * Marks exactly one tab as selected for indexes 0 to 3; any other index leaves the tab states
	 * unchanged.
	 */
	private void updateTabSelection() {
		switch (currentPageIndex) {
		case 0:
			allTab.setSelected(true);
			videoTab.setSelected(false);
			photoTab.setSelected(false);
			backupTab.setSelected(false);
			break;
		case 1:
			allTab.setSelected(false);
			videoTab.setSelected(true);
			photoTab.setSelected(false);
			backupTab.setSelected(false);
			break;
		case 2:
			allTab.setSelected(false);
			videoTab.setSelected(false);
			photoTab.setSelected(true);
			backupTab.setSelected(false);
			break;
		case 3:
			allTab.setSelected(false);
			videoTab.setSelected(false);
			photoTab.setSelected(false);
			backupTab.setSelected(true);
			break;
		}
	}

	/**
	 * True when the current page has at least one item that is neither a date header nor a folder;
	 * the pager must already exist.
	 */
	private boolean hasSelectableFile() {
		PageData page = pages.get(viewPager.getCurrentItem());
		for (GridItem item : page.items) {
			if (!item.header && item.mediaFile.fileType != FileType.TYPE_FOLDER) {
				return true;
			}
		}
		return false;
	}

	private FileListPagerAdapter.ItemClickListener popupListener = new FileListPagerAdapter.ItemClickListener() {

		@Override
		public void onFileClick(PageData page, GridItem item, int position, FileInfo fileInfo) {
			Logger.info("FolderFragment", "position: " + position + ", onPopupItemClick: " + fileInfo);
			// The synthetic record entry on the music page opens the recorder, but only outside
			// selection mode.
			if (item.downloadItem && item.entry == ExtensionKind.EXTENSION_RECORD) {
				if (selectionMode == false) {
					RecorderFragment.start(editingType, editingStatus, false);
				}
			}
			else {
				if (fileInfo != null) {
					// In selection mode the adapter handles the tap on a file, and here only the
					// title and buttons are refreshed; folders cannot be selected.
					if (selectionMode) {
						if (fileInfo.fileType == FileType.TYPE_FOLDER) {
							MyApplication.showToast(R.string.fn_msg_folder_can_not_selected, 0);
						}
						else {
							updateSelectionBar();
						}
					}
					else {
						// Opening a subfolder creates a new instance with openedDirectly false and
						// reload false, so back returns here and does not reset the camera.
						if (fileInfo.fileType == FileType.TYPE_FOLDER) {
							if (cameraDevice != null && cameraDevice.source == CameraSource.CAMERA_OTG) {
								FolderFragment.showWithItems(folderItems, selectedFolderIndex, locationType, fileInfo.path,
										fileInfo.source,
										cameraDevice, false, editingType, editingStatus, false);
							}
							else {
								FolderFragment.showWithItems(folderItems, selectedFolderIndex, locationType, fileInfo.path, null, cameraDevice,
										false, editingType, editingStatus, false);
							}
						}
						else {
							// In editing mode a tap on a file starts selection with that file
							// instead of opening the preview.
							if (editingMode) {
								setSelectionMode(true, position, false);
							}
							else {
								// The preview gets the file list of the current page, with no
								// headers or folders, and this fragment as its DeleteCallback.
								PreviewFragment.show(fileInfo, pages.get(viewPager.getCurrentItem()).files, cameraDevice, FolderFragment.this,
										true, false);
							}
						}
					}
				}
			}
		}

	};

	/**
	 * Marks the synthetic record entry that groupFilesByDate puts at the top of the music page in
	 * audio editing.
	 */
	public enum ExtensionKind {
		EXTENSION_RECORD
	};

	private FileListPagerAdapter.ItemLongClickListener itemLongClickListener = new FileListPagerAdapter.ItemLongClickListener() {

		@Override
		public boolean onFileLongClick(PageData page, int position, FileInfo fileInfo) {
			// Long press starts selection on that file, or shows a toast for folders; it always
			// returns true so the press is consumed.
			Logger.info("FolderFragment", "position: " + position + ", onItemLongClick: " + fileInfo);
			if (fileInfo != null) {
				if (fileInfo.fileType == FileType.TYPE_FOLDER) {
					MyApplication.showToast(R.string.fn_msg_folder_can_not_selected, 0);
				}
				else {
					setSelectionMode(true, position, false);
				}
			}
			return true;
		}

	};

	private void clearAdapterSelection() {
		fileAdapter.refreshCache();
	}

	private void refreshAdapter() {
		fileAdapter.setFiles(missingFiles);
	}

	/**
	 * Rebuilds every page from a flat listing, unless paired-files camera mode hands it to
	 * groupFilesByType. Non-folder files get a date header whenever their formatted day differs
	 * from the previous file's. For example, day A photo, day A video, day B photo gives all [A,
	 * p1, v1, B, p2], video [A, v1] and photo [A, p1, B, p2]. A listing that goes back to an
	 * earlier day gets a second header for it.
	 */
	private void groupFilesByDate(ArrayList<FileInfo> files) {
		if (files == null) {
			return;
		}

		if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
			groupFilesByType(files);
		}
		else {
			currentFiles = files;

			ArrayList<GridItem> allItems = pages.get(0).items;
			ArrayList<FileInfo> allFiles = pages.get(0).files;

			ArrayList<GridItem> videoItems = pages.get(1).items;
			ArrayList<FileInfo> videoFiles = pages.get(1).files;

			ArrayList<GridItem> photoItems = pages.get(2).items;
			ArrayList<FileInfo> photoFiles = pages.get(2).files;

			ArrayList<GridItem> musicItems = null;
			ArrayList<FileInfo> musicFiles = null;

			// The music page exists only for audio editing; for other modes the music lists stay
			// null and every use below is guarded by the same condition.
			if (editingMode && editingType == EditingMode.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
				musicItems = pages.get(3).items;
				musicFiles = pages.get(3).files;
				musicItems.clear();
				musicFiles.clear();
			}

			allItems.clear();
			allFiles.clear();

			videoItems.clear();
			videoFiles.clear();

			photoItems.clear();
			photoFiles.clear();

			String lastDate = "";
			int folderIndex = 0;
			boolean videoItem = false, photoItem = false, musicItem = false;

			hideTabs = DEBUG;
			FileType type = null;
			for (FileInfo fileInfo : files) {
				if (fileInfo.fileType == FileType.TYPE_FOLDER) {
					// Inserting at folderIndex keeps folders in listing order at the top of each
					// page, ahead of all date headers and files.
					allItems.add(folderIndex, new GridItem(fileInfo));
					videoItems.add(folderIndex, new GridItem(fileInfo));
					photoItems.add(folderIndex, new GridItem(fileInfo));
					if (editingMode && editingType == EditingMode.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
						musicItems.add(folderIndex, new GridItem(fileInfo));
					}
					folderIndex++;
				}
				else {
					// Uses the default locale and time zone, so the header for a file can change
					// with device settings.
					String dateString = new SimpleDateFormat("yyyy-MM-dd").format(fileInfo.date);
					if (!dateString.equals(lastDate)) {
						// A new day re-arms the per-page flags, so the video, photo and music
						// pages each get that day's header only before their first matching file.
						videoItem = true;
						photoItem = true;
						musicItem = true;
						allItems.add(new GridItem(dateString));
						lastDate = dateString;
					}
					allItems.add(new GridItem(fileInfo));
					allFiles.add(fileInfo);

					if (fileInfo.fileType == FileType.TYPE_VIDEO) {
						if (videoItem) {
							videoItems.add(new GridItem(lastDate));
							videoItem = false;
						}
						videoItems.add(new GridItem(fileInfo));
						videoFiles.add(fileInfo);
					}

					if (fileInfo.fileType == FileType.TYPE_PHOTO) {
						if (photoItem) {
							photoItems.add(new GridItem(lastDate));
							photoItem = false;
						}

						photoItems.add(new GridItem(fileInfo));
						photoFiles.add(fileInfo);
					}

					if (editingMode && editingType == EditingMode.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO
							&& fileInfo.fileType == FileType.TYPE_MUSIC) {
						if (musicItem) {
							musicItems.add(new GridItem(lastDate));
							musicItem = false;
						}
						musicItems.add(new GridItem(fileInfo));
						musicFiles.add(fileInfo);
					}

					// set hide tab flag
					if (hideTabs && type != null && type != fileInfo.fileType) {
						hideTabs = false;
					}
					type = fileInfo.fileType;
				}
			}

			if (editingMode && editingType == EditingMode.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
				// The record entry is inserted at index 0 after the loop, so it comes before any
				// folders.
				musicItems.add(0, new GridItem(ExtensionKind.EXTENSION_RECORD, getString(R.string.fn_function_bar_music_record_record_title),
						R.drawable.editing_function_record));
			}

			// With tabs visible, the pager is moved back to the saved tab after the pages are
			// refilled.
			if (!hideTabs && viewPager.getCurrentItem() != currentPageIndex) {
				viewPager.setCurrentItem(currentPageIndex);
			}

			fileAdapter.notifyDataSetChanged();

			// Called after the pages are refilled so the empty-page rule for the right icons sees
			// the new content.
			setViewMode(viewMode);

			refreshAdapter();

			ProgressDialog2.dismiss();
		}
	}

	/**
	 * Paired-files grouping that sorts files into pages by a folder name found in their path. It
	 * does nothing at all when pendingFolders is null. More than three folders rebuilds the pages
	 * at that count and shows the backup tab. Only the first min(pages, folders) pages are
	 * cleared.
	 */
	private void groupFilesByType(ArrayList<FileInfo> files) {
		if (pendingFolders != null) {
			if (pendingFolders.size() > 3) {
				resetPages(pendingFolders.size());
				fileAdapter.notifyDataSetChanged();

				backupTab.setVisibility(View.VISIBLE);
			}

			currentFiles = files;

			for (int i = 0; i < pages.size(); i++) {
				if (i >= pendingFolders.size()) {
					break;
				}
				pages.get(i).items.clear();
				pages.get(i).files.clear();
			}

			ArrayList<GridItem> lockItems = pages.get(0).items;
			ArrayList<GridItem> dcimItems = pages.get(1).items;
			ArrayList<GridItem> photoItems = pages.get(2).items;
			// The backup page is filled only when exactly four folders were found; otherwise
			// backup files are dropped.
			ArrayList<GridItem> backupItems = (pendingFolders != null && pendingFolders.size() == 4 && pages.size() >= 4) ? pages.get(3).items
					: null;

			ArrayList<FileInfo> lockFiles = pages.get(0).files;
			ArrayList<FileInfo> dcimFiles = pages.get(1).files;
			ArrayList<FileInfo> photoFiles = pages.get(2).files;
			ArrayList<FileInfo> backupFiles = (pendingFolders != null && pendingFolders.size() == 4 && pages.size() >= 4) ? pages.get(3).files
					: null;

			String lastLockDate = "", lastDcimDate = "", lastPhotoDate = "", lastBackupDate = "";
			hideTabs = DEBUG;
			FileType type = null;
			for (FileInfo fileInfo : files) {
				if (fileInfo.fileType == FileType.TYPE_FOLDER) {
					continue;
				}
				else {
					String fileLowerPath = fileInfo.path.toLowerCase();
					// The first matching word in the lower-cased path wins, checked in the order
					// lock, dcim, photo, backup. For example, "/DCIM/Lock/x.mp4" goes to the lock
					// page. Files that match none of them are not shown.
					if (fileLowerPath.contains("lock")) {
						String dateString = new SimpleDateFormat("yyyy-MM-dd").format(fileInfo.date);
						if (!dateString.equals(lastLockDate)) {
							lockItems.add(new GridItem(dateString));
							lastLockDate = dateString;
						}
						lockItems.add(new GridItem(fileInfo));
						lockFiles.add(fileInfo);
					}
					else if (fileLowerPath.contains("dcim")) {
						String dateString = new SimpleDateFormat("yyyy-MM-dd").format(fileInfo.date);
						if (!dateString.equals(lastDcimDate)) {
							dcimItems.add(new GridItem(dateString));
							lastDcimDate = dateString;
						}
						dcimItems.add(new GridItem(fileInfo));
						dcimFiles.add(fileInfo);
					}
					else if (fileLowerPath.contains("photo")) {
						String dateString = new SimpleDateFormat("yyyy-MM-dd").format(fileInfo.date);
						if (!dateString.equals(lastPhotoDate)) {
							photoItems.add(new GridItem(dateString));
							lastPhotoDate = dateString;
						}
						photoItems.add(new GridItem(fileInfo));
						photoFiles.add(fileInfo);
					}
					else if (fileLowerPath.contains("backup") && backupItems != null && backupFiles != null) {
						String dateString = new SimpleDateFormat("yyyy-MM-dd").format(fileInfo.date);
						if (!dateString.equals(lastBackupDate)) {
							backupItems.add(new GridItem(dateString));
							lastBackupDate = dateString;
						}
						backupItems.add(new GridItem(fileInfo));
						backupFiles.add(fileInfo);
					}
					// set hide tab flag
					if (hideTabs && type != null && type != fileInfo.fileType) {
						hideTabs = false;
					}
					type = fileInfo.fileType;
				}
			}

			if (hideTabs || viewPager.getCurrentItem() == currentPageIndex) {

			}
			else {
				viewPager.setCurrentItem(currentPageIndex);
			}

			// The path shown is the folder for the current tab, not the listing path.
			currentPath = pathForTab(currentPageIndex);
			getActionBar().setMsg(currentPath);

			fileAdapter.notifyDataSetChanged();
			setViewMode(viewMode);
			refreshAdapter();

			ProgressDialog2.dismiss();
		}
	}

	/**
	 * Refills the shared list in place with number empty pages, plus one extra page for audio
	 * editing.
	 */
	private void resetPages(int number) {
		pages.clear();
		for (int i = 0; i < number; i++) {
			pages.add(new PageData(new ArrayList<GridItem>(), new ArrayList<FileInfo>()));
		}
		if (editingMode && editingType == EditingMode.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
			pages.add(new PageData(new ArrayList<GridItem>(), new ArrayList<FileInfo>()));
		}
	}

	/**
	 * Shows the selected counts in the title, for example "Selected: Folders(1), Files(3)", where
	 * the folder part appears only when folders are selected. In editing mode it also puts up the
	 * confirm icon that turns the selection into clips.
	 */
	private void updateSelectionBar() {
		ArrayList<GridItem> selected = fileAdapter.getSelectedItems();

		int files = 0, folders = 0;
		for (GridItem item : selected) {
			if (item.mediaFile.fileType == FileType.TYPE_FOLDER) {
				folders++;
			}
			else {
				files++;
			}
		}

		getActionBar().setTitleAndMsg(getString(R.string.fn_msg_selected) + ": "
				+ (folders > 0 ? getString(R.string.fn_msg_folders) + "(" + folders + "), " : "")
				+ getString(R.string.fn_msg_files) + "(" + files + ")", null);
		getActionBar().setTitleListener(null, false);

		if (files + folders > 0) {
			if (editingMode) {
				getActionBar().hideAll();
				getActionBar().setRightIcon1(R.drawable.editing_btn_actionbar_determine, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (editingType == EditingMode.VIDEO_EDITING) {
							// eitherError stops the scan at the first selected file that is not on
							// disk. notSupportFileType is set when an extension is not in the
							// editor's list, but the scan goes on. A clip is built only when the
							// file type fits editingStatus; other files are skipped.
							boolean eitherError = false, notSupportFileType = false;
							int videoCount = 0, audioCount = 0;
							ArrayList<Clip> clips = new ArrayList<Clip>();

							ClipLoop: for (int i = 0; i < fileAdapter.getSelectedItems().size(); i++) {
								GridItem item = fileAdapter.getSelectedItems().get(i);
								if (item != null) {
									File file = item.mediaFile.getFile();
									if (!file.exists()) {    //not existed(cloud file)
										eitherError = true;
										break ClipLoop;
									}

									boolean isSupportFileType = false;
									if (item.mediaFile.fileType == FileType.TYPE_VIDEO) {
										for (int imageFileTypeStringIndex = 0; imageFileTypeStringIndex < FNEditingManager
												.getVideoSupportFileType().length; imageFileTypeStringIndex++) {
											// The support check matches the end of the lower-cased
											// absolute path against each extension from
											// FNEditingManager for that file type.
											if (item.mediaFile.getFile().getAbsolutePath().toLowerCase()
													.endsWith(FNEditingManager.getVideoSupportFileType()[imageFileTypeStringIndex])) {
												isSupportFileType = true;
												break;
											}
										}
									}
									else if (item.mediaFile.fileType == FileType.TYPE_PHOTO) {
										for (int imageFileTypeStringIndex = 0; imageFileTypeStringIndex < FNEditingManager
												.getImageSupportFileType().length; imageFileTypeStringIndex++) {
											if (item.mediaFile.getFile().getAbsolutePath().toLowerCase()
													.endsWith(FNEditingManager.getImageSupportFileType()[imageFileTypeStringIndex])) {
												isSupportFileType = true;
												break;
											}
										}
									}
									else if (item.mediaFile.fileType == FileType.TYPE_MUSIC) {
										for (int imageFileTypeStringIndex = 0; imageFileTypeStringIndex < FNEditingManager
												.getMusicSupportFileType().length; imageFileTypeStringIndex++) {
											if (item.mediaFile.getFile().getAbsolutePath().toLowerCase()
													.endsWith(FNEditingManager.getMusicSupportFileType()[imageFileTypeStringIndex])) {
												isSupportFileType = true;
												break;
											}
										}
									}

									if (isSupportFileType == false) {
										notSupportFileType = true;
									}
									else if (item.mediaFile.fileType == FileType.TYPE_VIDEO
											&& (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_VIDEO_EDITING)) {
										VideoClip clip = new VideoClip();
										clip.setSource(item.mediaFile.getFile().getPath());
										clips.add(clip);
										videoCount++;
									}
									else if (item.mediaFile.fileType == FileType.TYPE_PHOTO && editingStatus == EditingStatus.STATUS_IMAGE) {
										// The image clip gets 0 and the summed trim duration of
										// every clip in EditingFragment.videoClips; for example,
										// clips trimmed to 3000 and 5000 give 8000.
										int currentVideoDuration = 0;
										for (int j = 0; j < EditingFragment.videoClips.size(); j++) {
											currentVideoDuration = currentVideoDuration + EditingFragment.videoClips.get(j).getTrimDuration();
										}

										ImageClip clip = new ImageClip(item.mediaFile.getFile().getPath(), 0, currentVideoDuration,
												200, 200);
										clips.add(clip);
									}
									else if (item.mediaFile.fileType == FileType.TYPE_MUSIC && editingStatus == EditingStatus.STATUS_AUDIO) {
										VideoTrimClip clip = new VideoTrimClip();
										clip.setSource(item.mediaFile.getFile().getPath());
										clips.add(clip);
										audioCount++;
									}
								}
							}

							if (eitherError == false) {
								if (notSupportFileType == false) {
									// directEditing skips the count limits below and opens the
									// editor with whatever clips were built.
									if (AppConfig.directEditing) {
										EditingFragment.showEditing(clips, editingType, editingStatus, false);
									}
									else {
										if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
											// Video opens the editor only when no video clip
											// exists yet and exactly one video was selected;
											// otherwise a dialog explains the limit.
											if (EditingFragment.videoClips.size() == 0 && videoCount == 1) {
												EditingFragment.showEditing(clips, editingType, editingStatus, false);
											}
											else {
												final DialogBuilder dialog = new DialogBuilder(getActivity());
												dialog.setTitleText(getString(R.string.fn_dialog_only_select_one_video_title));
												dialog.setMessageLeft(getString(R.string.fn_dialog_only_select_one_video_message));
												dialog.setNeutralAction(getString(R.string.fn_dialog_only_select_one_video_btn_ok), null, true);
												dialog.show();
											}
										}
										else if (editingStatus == EditingStatus.STATUS_IMAGE) {   //allow select multiple photo in image editing
											EditingFragment.showEditing(clips, editingType, editingStatus, false);
										}
										else if (editingStatus == EditingStatus.STATUS_AUDIO) {   //allow select only one audio in audio editing
											// Audio follows the same rule: no existing audio clip
											// and exactly one selection.
											if (EditingFragment.audioClips.size() == 0 && audioCount == 1) {
												EditingFragment.showEditing(clips, editingType, editingStatus, false);
											}
											else {
												final DialogBuilder dialog = new DialogBuilder(getActivity());
												dialog.setTitleText(getString(R.string.fn_dialog_only_select_one_audio_title));
												dialog.setMessageLeft(getString(R.string.fn_dialog_only_select_one_audio_message));
												dialog.setNeutralAction(getString(R.string.fn_dialog_only_select_one_audio_btn_ok), null, true);
												dialog.show();
											}
										}
									}
								}
								else {
									final DialogBuilder dialog = new DialogBuilder(getActivity());
									dialog.setTitleText(getString(R.string.fn_dialog_editing_file_unsupported_title));
									dialog.setMessageLeft(getString(R.string.fn_dialog_editing_file_unsupported_message));
									dialog.setNeutralAction(getString(R.string.fn_dialog_editing_file_unsupported_btn_ok), null, true);
									dialog.show();
								}
							}
							else {
								final DialogBuilder dialog = new DialogBuilder(getActivity());
								dialog.setTitleText(getString(R.string.fn_dialog_cloud_file_not_allow_title));
								dialog.setMessageLeft(getString(R.string.fn_dialog_cloud_file_not_allow_message));
								dialog.setNeutralAction(getString(R.string.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
								dialog.show();
							}
						}
						else if (editingType == EditingMode.PHOTO_EDITING) {
							// Same checks as video editing, for photos only. A PhotoClip is built
							// in photo-editing status and an ImageClip in image status; the count
							// limit applies only to photo-editing status.
							boolean eitherError = false, notSupportFileType = false;
							int photoCount = 0;
							ArrayList<Clip> clips = new ArrayList<Clip>();
							ClipLoop:
							for (int i = 0; i < fileAdapter.getSelectedItems().size(); i++) {
								GridItem item = fileAdapter.getSelectedItems().get(i);
								if (item != null) {
									File file = item.mediaFile.getFile();
									if (!file.exists()) { //not existed(cloud file)
										eitherError = true;
										break ClipLoop;
									}

									boolean isSupportFileType = false;
									if (item.mediaFile.fileType == FileType.TYPE_PHOTO) {

										for (int imageFileTypeStringIndex = 0; imageFileTypeStringIndex < FNEditingManager.getImageSupportFileType().length; imageFileTypeStringIndex++) {
											if (item.mediaFile.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getImageSupportFileType()[imageFileTypeStringIndex])) {
												isSupportFileType = true;
												break;
											}
										}
									}

									if (isSupportFileType == false) {
										notSupportFileType = true;
									}
									else if (item.mediaFile.fileType == FileType.TYPE_PHOTO) {
										if (editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
											PhotoClip clip = new PhotoClip();
											clip.setSource(item.mediaFile.getFile().getPath());
											clips.add(clip);
											photoCount++;
										}
										else if (editingStatus == EditingStatus.STATUS_IMAGE) {
											ImageClip clip = new ImageClip(item.mediaFile.getFile().getPath(), 0, 0, 200, 200);
											clips.add(clip);
										}
									}
								}
							}

							if (eitherError == false) {
								if (notSupportFileType == false) {
									if (AppConfig.directEditing) {
										EditingFragment.showEditing(clips, editingType, editingStatus, false);
									}
									else {
										if (editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
											if (EditingFragment.photoClips.size() == 0 && photoCount == 1) {
												EditingFragment.showEditing(clips, editingType, editingStatus, false);
											}
											else {
												final DialogBuilder dialog = new DialogBuilder(getActivity());
												dialog.setTitleText(getString(R.string.fn_dialog_only_select_one_photo_title));
												dialog.setMessageLeft(getString(R.string.fn_dialog_only_select_one_photo_message));
												dialog.setNeutralAction(getString(R.string.fn_dialog_only_select_one_photo_btn_ok), null, true);
												dialog.show();
											}
										}
										else if (editingStatus == EditingStatus.STATUS_IMAGE) {
											EditingFragment.showEditing(clips, editingType, editingStatus, false);
										}
									}
								}
								else {
									final DialogBuilder dialog = new DialogBuilder(getActivity());
									dialog.setTitleText(getString(R.string.fn_dialog_editing_file_unsupported_title));
									dialog.setMessageLeft(getString(R.string.fn_dialog_editing_file_unsupported_message));
									dialog.setNeutralAction(getString(R.string.fn_dialog_editing_file_unsupported_btn_ok), null, true);
									dialog.show();
								}
							}
							else {
								final DialogBuilder dialog = new DialogBuilder(getActivity());
								dialog.setTitleText(getString(R.string.fn_dialog_cloud_file_not_allow_title));
								dialog.setMessageLeft(getString(R.string.fn_dialog_cloud_file_not_allow_message));
								dialog.setNeutralAction(getString(R.string.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
								dialog.show();
							}
						}
					}
				});
			}
			// Share, download and delete are hidden in editing mode, where the confirm icon is the
			// only action.
			leftButton.setVisibility(editingMode == true ? View.GONE : View.VISIBLE);
			rightButton.setVisibility(editingMode == true ? View.GONE : View.VISIBLE);
		}
		else {
			if (editingMode) {
				getActionBar().hideAll();
			}
			// With nothing selected, the share, download and delete buttons are hidden.
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
	}

	/* ------------------- Service Handlers ------------------- */
	@Override
	public void onItem(FileInfo fileInfo) {
		// Files without a thumbnail on disk are collected here and handed to the adapter on the
		// next refresh.
		if (!fileInfo.getThumbFile().exists()) {
			missingFiles.add(fileInfo);
		}

		fileAdapter.notifyFileUpdated(fileInfo);

		if (AppConfig.modeMenuEnabled && mapView != null && viewMode == ViewMode.MODE_MAP) {
			mapView.refreshAdapter();
		}
	}

	@Override
	public void onItemRange(final FileInfo fileInfo, final long current, final long total, final TransferStatus status) {
		// In paired-files mode with GPS download enabled, a finished video download queues its
		// NMEA sidecar. The sidecar path is built by swapping the extension in both the local and
		// camera paths, so "/x/clip.MP4" becomes "/x/clip.NMEA". This relies on both names having
		// an extension.
		if (AppConfig.pairedFiles && AppConfig.gpsDownloadEnabled && status == TransferStatus.DOWNLOADED) {
			if (fileInfo.fileType == FileType.TYPE_VIDEO && cameraDevice != null) {
				String savePath = fileInfo.getFile().getAbsolutePath();
				File nmeaLocal = new File(savePath.substring(0, savePath.lastIndexOf(".")) + ".NMEA");
				FileInfo nmeaFile = new FileInfo(nmeaLocal);
				nmeaFile.path = fileInfo.path.substring(0, fileInfo.path.lastIndexOf(".")) + ".NMEA";
				cameraDevice.copyFile(nmeaFile, false, 1, true);
			}
			else if (fileInfo.fileType == FileType.TYPE_OTHER) {
				String name = fileInfo.name.substring(0, fileInfo.name.lastIndexOf("."));
				for (FileInfo file : currentFiles) {
					if (file.name.contains(name)) {
						mediaRepository.enqueuePending(file, false);
						break;
					}
				}
			}
		}

		// Progress goes to whichever view is showing: the pager adapter, or the map in map mode.
		if (viewMode != ViewMode.MODE_MAP) {
			fileAdapter.notifyFileProgress(fileInfo, current, total, status);
		}
		else if (mapView != null) {
			mapView.onDownloadStateChanged(fileInfo, current, total, status);
		}
	}

	@Override
	public void onList(ArrayList<CameraDevice> sources) {

		getActionBar().dismissPopup();
		// If the camera being browsed has disconnected, FolderFragment2.launchFolder is called
		// instead of updating the popup.
		if ((cameraDevice != null && !sources.contains(cameraDevice))) {
			FolderFragment2.launchFolder(getContext(), true, true);
		}
		else {
			//remove disconnect item
			ArrayList<FNActionBar.PopupItem> list = new ArrayList<FNActionBar.PopupItem>();
			for (int i = 0; i < folderItems.length; i++) {
				FNActionBar.PopupItem item = folderItems[i];
				Object[] data = item.userInfo;
				// Camera entries are kept only while connected; every other entry is always kept.
				// The index drops for each removed entry before it, so it still points at the same
				// location. For example, [cam1, local, cam2] with index 1 and cam1 gone becomes
				// [local, cam2] with index 0.
				if (data.length > 3 && data[3] instanceof CameraDevice) {
					if (sources.contains((CameraDevice) data[3])) {
						list.add(item);
					}
					else {
						if (i < selectedFolderIndex) {
							selectedFolderIndex--;
						}
					}
				}
				else {
					list.add(item);
				}
			}
			folderItems = list.toArray(new FNActionBar.PopupItem[list.size()]);
		}
	}

	@Override
	public void onLists(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
		// Deleted files are dropped from the cached listing before it is regrouped; paired mode
		// also drops entries matched by FileManager.removeAllMatching.
		currentFiles.removeAll(successList);
		if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
			FileManager.removeAllMatching(currentFiles, successList);
		}
		groupFilesByDate(currentFiles);

		// show result to user
		String message = "";
		if (successList.size() > 0) {
			Logger.info("FolderFragment", "successList: " + successList);
			message += getString(R.string.msg_error_delete_success);
		}
		if (failList.size() > 0) {
			if (!message.equals("")) {
				message += "\n";
			}
			Logger.info("FolderFragment", "failList: " + failList);
			for (FileInfo file : failList) {
				message += file.name + "\n";
			}
			message += getString(R.string.msg_error_delete_fail);
		}
		if (!message.equals("")) {
			MyApplication.showToast(message, 0);
		}
	}

	@Override
	public void onFlaggedItems(boolean loaded, ArrayList<FileInfo> files) {
		// Lets the adapter show its empty hint from now on, so the hint only appears once a
		// listing has answered.
		fileAdapter.setShowEmptyHint(true);

		if (loaded) {
			// In paired-files mode, a listing of three or more entries that are all folders is the
			// camera's top level. Those folders are kept and a second listing is requested, whose
			// result reaches groupFilesByType through groupFilesByDate.
			if (AppConfig.pairedFiles && files.size() >= 3) {
				boolean basic = true;
				for (FileInfo fileInfo : files) {
					basic = fileInfo.fileType == FileType.TYPE_FOLDER ? basic : false;
				}
				if (basic) {
					this.pendingFolders = files;
					this.mediaRepository.listFiles(cameraDevice, this.currentPath, null, false, true, true);
				}
				else {
					groupFilesByDate(files);
				}
			}
			else {
				// A directly opened location whose listing is a single folder is entered
				// automatically and listed again. openedDirectly stays true, so a chain of single
				// folders is followed down to the first level with more.
				if (openedDirectly) {
					if (files.size() == 1) {
						FileInfo fileInfo = files.get(0);
						if (fileInfo.fileType == FileType.TYPE_FOLDER) {
							currentPath = fileInfo.path;
							getActionBar().setMsg(currentPath);

							if (cameraDevice != null && cameraDevice.source == CameraSource.CAMERA_OTG) {
								this.mediaRepository.listFiles(cameraDevice, currentPath, fileInfo.source, true, false, true);
							}
							else {
								mediaRepository.listFiles(cameraDevice, currentPath, null, false, false, true);
							}
						}
						else {
							groupFilesByDate(files);
						}
					}
					else {
						groupFilesByDate(files);
					}
				}
				else {
					groupFilesByDate(files);
				}
			}
		}
		else {
			// A failed listing still regroups an empty list, which clears the pages and dismisses
			// the progress dialog.
			groupFilesByDate(new ArrayList<FileInfo>());
			MyApplication.showToast(R.string.fn_msg_no_files, 0);
		}
	}

	@Override
	public void onDelete(FileInfo... files) {
		// Only updates the cached listing; the pages are rebuilt later by groupFilesByDate.
		for (FileInfo file : files) {
			this.currentFiles.remove(file);
			if (AppConfig.pairedFiles && locationType == LocationType.TYPE_CAMERA) {
				FileManager.removeMatchingItems(this.currentFiles, files);
			}
		}
	}

	@Override
	public void onArray(SettingItem... records) {
		for (SettingItem record : records) {
			if (record != null) {
				// A mode setting reporting anything other than playback resets the camera on a
				// background thread and calls FolderFragment2.launchFolder; later records are
				// ignored.
				if (record.type.equals("mode")) {
					if (!record.status.equals("playback")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								cameraDevice.reset();
							}
						}).start();
						FolderFragment2.launchFolder(getContext(), true, true);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onRemoveItem(FileInfo file) {
		// Adds a map marker only for files that are part of the current listing.
		if (mapView != null && currentFiles.contains(file)) {
			mapView.addMarker(file);
		}
	}

	/**
	 * The ordinal of MODE_LIST or MODE_GRID is saved under "folder_mode"; MODE_MAP is never saved.
	 */
	public enum ViewMode {
		MODE_LIST,
		MODE_GRID,
		MODE_MAP
	}

	public enum LocationType {
		TYPE_LOCAL,
		TYPE_CAMERA,
		TYPE_TRACKING,
		TYPE_OTG
	}

}
