/*
 * Shows a set of media files as a swipeable pager next to a date-grouped list, with an optional
 * GPS map, speed dashboards and VR shortcut buttons. The static show() puts the start file, file
 * list and camera on a new instance. onCreate builds both adapters and the action menu, and the
 * first onCreateView binds the views and calls rebuildList, which fills pageItems and listItems
 * and selects the start page. Every later change of selection goes through selectPosition, which
 * keeps the pager, list highlight, title and list scroll in step, and refreshMap redraws the GPS
 * views for the current page. Player callbacks show or hide the controls and action bar. Device
 * callbacks update thumbnails, downloads and deletions, and they leave for the live screen when
 * the camera disappears or leaves playback mode.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.common.Logger;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.LaunchFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;
import com.zenlavik.map.widget.gaode.MapViewListener;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.FNEditingManager;
import com.alrivel.fnediting.clips.Clip;
import com.alrivel.fnediting.clips.PhotoClip;
import com.alrivel.fnediting.clips.VideoClip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PreviewFragment extends BaseFragment {
    /**
     * Called from onLists with the files the file manager reports as deleted, so the opener can
     * drop them from its own views.
     */
    public interface DeleteCallback {
        void onDelete(FileInfo ... files);
    }

    /**
     * Its ordinal is stored under the "preview_speed_board_mode" preference: NORMAL shows the
     * large draggable dashboard and SIMPLE shows the small one. Dragging the large one to an edge
     * or tapping the small one switches the stored value.
     */
    public enum SpeedBoardMode {
        SPEED_BOARD_NORMAL,
        SPEED_BOARD_SIMPLE;
    }

	private PreviewGroupLayout groupLayout;
	private FNViewPager viewPager;
	private FNListView listView;
	private ArrayList<FNActionBar.PopupItem> actionItems = new ArrayList<>();
	private PreviewPagerAdapter pagerAdapter;
	private PreviewListAdapter listAdapter;
	private ScreenScaler autoScaler;
	private CameraDevice cameraDevice;
	/**
	 * Holds the start file before the view exists. When it is null, onCreate and onCreateView use
	 * the first entry of fileList. selectPosition later overwrites it with the file on the current
	 * page.
	 */
	private FileInfo currentFile;
	/**
	 * pageItems holds one entry per non-folder file, indexed by pager position. listItems also
	 * holds date header rows, so a list row number is usually larger than the page number it
	 * shows, and ListItem.index maps a file row back to its page.
	 */
	private ArrayList<PageItem> pageItems;
	private ArrayList<ListItem> listItems;
	/**
	 * Collects files whose thumbnail file did not exist when onItem reported them.
	 * syncListPosition passes this list to the list adapter to preload.
	 */
	private ArrayList<FileInfo> missingFiles;
	/**
	 * The list object the caller handed to show(). onLists removes deleted entries from this same
	 * object before rebuilding.
	 */
	private ArrayList<FileInfo> fileList;
	private FileManager fileManager;
	/**
	 * Makes rebuildList run only on the first onCreateView. A recreated view reattaches the
	 * adapters to the items already built.
	 */
	private boolean firstLoad;
	/**
	 * Portrait full-screen toggle driven by onScaleClick. onConfigurationChanged treats landscape
	 * as full screen whatever this holds.
	 */
	private boolean fullScreen = false;
	/**
	 * True after the scale button forced portrait from landscape. updateLayoutMode then treats the
	 * layout as portrait, and the orientation listener clears the flag once the device is held
	 * upright.
	 */
	private boolean portraitLocked = false;
	/**
	 * Written by showControls and hideControls. Read when the large dashboard is dropped at an
	 * edge, so the small dashboard stays hidden while the controls are hidden.
	 */
	private boolean panelHidden = false;
	private boolean openedDirectly;
	/**
	 * The list row that was last scrolled into view: the header above the selected file if there
	 * is one, otherwise the file row. selectPosition skips scrolling when the target row matches
	 * it.
	 */
	private int selectedPosition;
	private DeleteCallback deleteCallback;

	private MapSettings settings;

	private LinearLayout shortcutLayout;
	private ImageView vrModeButton, camDirectButton, glassButton, vrControlButton, vrLockButton, mapButton;
	private SpeedDashboard speedDashboard;
	private SimpleSpeedDashboard smallSpeedDashboard;
	private LocationInfoView locationInfoView;
	private MapView2 mapView;
	private View actionBarHeightView;
	private OrientationEventListener orientationListener;

	private PreviewPagerAdapter.PreviewListener adapterListener = new PreviewPagerAdapter.PreviewListener() {
		// The isVisible check skips action bar and control changes for callbacks that arrive while
		// the fragment is not shown.
		@Override public void onPlayerReady() {
			if (!isVisible())
				return;

			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			boolean isHalfMap = groupLayout.getMapViewMode() == PreviewGroupLayout.MapViewMode.MAP_HALF;

			// && binds tighter than ||, so the bar is shown in landscape, or in portrait full
			// screen without the half map. These are the cases where the bar covers the content.
			if (isLandscape || fullScreen && !isHalfMap) {
				getActionBar().show();
			}

			// The spacer view reserves the bar's height only while the bar is both covering and
			// shown, so content below is not hidden under it.
			actionBarHeightView.setVisibility(getActionBar().isCoverMode() && getActionBar().isShown() ? View.VISIBLE : View.GONE);

			showControls();
		}

		@Override public void onProgressChanged(FileInfo fileInfo, long position) {
			showGpsAt(fileInfo, position);
		}

		@Override public void onPlayPaused() {
			// Mirrors onPlayerReady: under the same orientation and map conditions the action bar
			// is hidden, and the shortcut panel and player controls go with it.
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			boolean isHalfMap = groupLayout.getMapViewMode() == PreviewGroupLayout.MapViewMode.MAP_HALF;

			if (isLandscape || fullScreen && !isHalfMap) {
				getActionBar().hide();
			}

			actionBarHeightView.setVisibility(getActionBar().isCoverMode() && getActionBar().isShown() ? View.VISIBLE : View.GONE);

			hideControls();
		}

		@Override public void onPlayStop() {
		}

		// Resume, complete and error all trigger a thumbnail preload of the visible list rows,
		// which syncListPosition skips while a video motion is active.
		@Override public void onPlayResume() {
			syncListPosition();
		}

		@Override public void onPlayComplete() {
			syncListPosition();
		}

		@Override public void onPlayError() {
			syncListPosition();
		}

		@Override public void onScaleClick() {
			// In landscape the screen is forced to portrait and locked, and the orientation
			// listener releases the lock once the device is upright. In portrait the lock is
			// released and fullScreen flips. For example, a tap in portrait with fullScreen false
			// gives fullScreen true, so the bar goes into cover mode unless the map is half size.
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isLandscape) {
				fullScreen = false;
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				portraitLocked = true;
				enableOrientationListener();
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				portraitLocked = false;
				disableOrientationListener();
				fullScreen = !fullScreen;
			}

			// The layout mode is recomputed before the group layout and adapter get the new
			// fullScreen value, so the action bar mode matches what they lay out.
			updateLayoutMode();

			groupLayout.setFullScreen(fullScreen);

			pagerAdapter.setFullScreen(fullScreen);
		}

		@Override public void onImageInteract() {
			updateShortcuts();
		}

		// When a downloadable camera file starts, it is also copied locally. The meaning of the -2
		// argument is defined by the device.
		@Override public void onPlayPrepare() {
			// Drops the list's transient state before a new item starts preparing.
			resetListState();

			if (cameraDevice != null && currentFile != null && currentFile.isDownloadable()) {
                cameraDevice.copyFile(currentFile, true, -2, true);
			}
		}
	};

	private PreviewGroupLayout.GroupLayoutListener layoutListener = new PreviewGroupLayout.GroupLayoutListener() {
		// Toggles the map between half and mini size. Any other map mode, such as hidden, leaves
		// the layout unchanged.
		@Override public void onGroupLayoutChanged(PreviewGroupLayout layout) {
			switch (layout.getMapViewMode()) {
				case MAP_HALF:
					layout.setMapViewMode(PreviewGroupLayout.MapViewMode.MAP_MINI);
					updateLayoutMode();
					break;
				case MAP_MINI:
					layout.setMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HALF);
					updateLayoutMode();
					break;
				default:
					break;
			}
		}
	};

    /**
     * True while the pager is dragging or settling. The map is refreshed once, on the change from
     * a non-idle state back to idle, rather than on every page event.
     */
    private boolean pageScrolling = false;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			// The smooth flag makes the list follow the swipe with a smooth scroll when the target
			// row is close. The adapter is told of the new page after currentFile and the title
			// are updated.
			selectPosition(position, true);
			pagerAdapter.onPageSelected(position);
		}

		public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && pageScrolling) {
                refreshMap();
			}

            pageScrolling = state != ViewPager.SCROLL_STATE_IDLE;
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				// A fling drops the list's transient state. Once scrolling stops, the thumbnails
				// of the rows now visible are preloaded.
				case SCROLL_STATE_FLING:
					resetListState();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					syncListPosition();
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position is a list row, which can differ from the page number because of
			// date headers, so item.index is what selects the page.
			ListItem item = listItems.get(position);

			Logger.log("PreviewFragment", "onPopupItemClick: position: " + item.index + ", fileInfo: " + item.file);

			selectPosition(item.index, true);
		}
	};

	/**
	 * Popup entries are matched by their localized title rather than by position, so the order and
	 * presence of optional entries in actionItems does not matter.
	 */
	private FNActionBar.ActionBarListener actionBarListener = new FNActionBar.ActionBarListener() {
		@Override public void onBarClick() {
		}

		@Override public void onItemSelected(FNActionBar.PopupItem item, int position) {
			Logger.log("PreviewFragment", "title : " + item.title + ", position :" + String.valueOf(position));

			if (item.title == null)
				return;

			String deleteTitle = getString(R.string.fn_btn_delete);
			String editingTitle = getString(R.string.fn_editing_entrance);
			String lockTitle = getString(R.string.fn_btn_lock);

			if (item.title.equals(deleteTitle)) {
				// Each action is refused with a toast while the current page is playing. Otherwise
				// playback is paused and reset before the file is read from the current pager
				// item.
				if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
					pagerAdapter.pauseAndReset();

					final FileInfo file = pageItems.get(viewPager.getCurrentItem()).file;
					String message = AppConfig.pairingEnabled && cameraDevice != null && cameraDevice.source == CameraDevice.CameraSource.CAMERA_REMOTE ?
							getString(R.string.fn_msg_pair_file_delete_single) : getString(R.string.fn_msg_file_delete_single);

					DialogHelper.showMessageWithTwoButtons(getActivity(), null, message, Gravity.CENTER,
							getString(R.string.fn_btn_delete), new DialogBuilder.ButtonListener() {
								@Override public void onButtonClicked(DialogBuilder dialog, int id) {
									FileInfo[] files = new FileInfo[]{file};
									resetListState();
									// The result is not handled here. The file manager reports
									// back through onLists, which rebuilds the pages.
									fileManager.deleteFiles(cameraDevice, getActivity(), files);
								}
							}, getString(R.string.fn_btn_cancel), null);
				} else {
					MyApplication.showToast(getString(R.string.fn_msg_can_not_delete_while_play), Toast.LENGTH_SHORT);
				}
			} else if (item.title.equals(editingTitle)) {
				if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
					pagerAdapter.pauseAndReset();

					final FileInfo file = pageItems.get(viewPager.getCurrentItem()).file;
					// Editing needs the file on local storage. If the local file does not exist,
					// an explanation dialog is shown and the editor is not opened.
					if (!file.getFile().exists()) {
						DialogBuilder dialog = new DialogBuilder(getActivity());
						dialog.setTitleText(getString(R.string.fn_dialog_cloud_file_not_allow_title));
						dialog.setMessageLeft(getString(R.string.fn_dialog_cloud_file_not_allow_message));
						dialog.setNeutralAction(getString(R.string.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
						dialog.show();
						return;
					}

					// The lower-cased absolute path is compared against the suffix lists of the
					// editing library. For example, "/x/CLIP01.MP4" passes if the video list holds
					// ".mp4". Files that are neither video nor photo are never supported.
					boolean editingSupport = false;
					if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
						for (int i = 0; i < FNEditingManager.getVideoSupportFileType().length; i++) {
							if (file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getVideoSupportFileType()[i])) {
								editingSupport = true;
								break;
							}
						}
					} else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
						for (int i = 0; i < FNEditingManager.getImageSupportFileType().length; i++) {
							if (file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getImageSupportFileType()[i])) {
								editingSupport = true;
								break;
							}
						}
					}

					if (!editingSupport) {
						DialogBuilder dialog = new DialogBuilder(getActivity());
						dialog.setTitleText(getString(R.string.fn_dialog_editing_file_unsupported_title));
						dialog.setMessageLeft(getString(R.string.fn_dialog_editing_file_unsupported_message));
						dialog.setNeutralAction(getString(R.string.fn_dialog_editing_file_unsupported_btn_ok), null, true);
						dialog.show();
						return;
					}

					// The editor receives a one-clip list: a video opens in preview status, a
					// photo opens straight into photo editing.
					ArrayList<Clip> clipsList = new ArrayList<>();

					if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
						VideoClip videoClip = new VideoClip();
						videoClip.setSource(file.getFile().getPath());
						clipsList.add(videoClip);
						LaunchFragment.startWithClips(getContext(), clipsList, EditingMode.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_PREVIEW, false);
					} else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
						PhotoClip photoClip = new PhotoClip();
						photoClip.setSource(file.getFile().getPath());
						clipsList.add(photoClip);
						LaunchFragment.startWithClips(getContext(), clipsList, EditingMode.PHOTO_EDITING, EditingFragment.EditingStatus.STATUS_PHOTO_EDITING, false);
					}
				} else {
					MyApplication.showToast(getString(R.string.fn_msg_can_not_editing_while_play), Toast.LENGTH_SHORT);
				}
			} else if (item.title.equals(lockTitle)) {
				if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
					pagerAdapter.pauseAndReset();

					final FileInfo file = pageItems.get(viewPager.getCurrentItem()).file;

					// The setting call goes to the device off the main thread. Only on success
					// does the main thread show a toast, flag the folder screen to reload when it
					// is next created, and leave the preview. A failed call shows nothing.
					new Thread(new Runnable() {
						@Override public void run() {
							if (cameraDevice.setAppSetting(cameraDevice.connection.settings.get("file_protect"), file.name, false, true).success) {
								MyApplication.runOnMainThread(new Runnable() {
									@Override public void run() {
										ToastHelper.makeToast(getContext(), getString(R.string.fn_msg_file_locked), 1000).show();

										FolderFragment.reloadOnCreate = true;

										onBack();
									}
								});
							}
						}
					}).start();
				} else {
					MyApplication.showToast(getString(R.string.fn_msg_can_not_lock_while_play), Toast.LENGTH_SHORT);
				}
			}
		}
	};

	private View.OnClickListener shortcutClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			int id = view.getId();

			if (id == R.id.img_vr_mode) {
				SettingItem settingItem = AppSettings.getInstance().settings.get("vr_fisheyes");
				if (settingItem != null) {
					SettingDialog settingDialog = new SettingDialog((Activity) getContext(), settingItem, null);
					settingDialog.show();
				}
			} else if (id == R.id.img_glass) {
				// Toggles the stored VR setting between VR and NORMAL, and any other stored value
				// becomes VR. The value is saved first, then applied to the pager's views, then
				// shown on the glass icon.
				int settings = Preferences.getInt("vr_settings", 0);

				if (settings == Preferences.SettingsMode.SETTINGS_VR.ordinal())
					settings = Preferences.SettingsMode.SETTINGS_NORMAL.ordinal();
				else
					settings = Preferences.SettingsMode.SETTINGS_VR.ordinal();

				Preferences.putInt("vr_settings", settings);

				if (pagerAdapter != null)
					pagerAdapter.applyDisplayMode(settings);

				updateVrIcons();
			} else if (id == R.id.img_cam_direct) {
				SettingItem settingItem = AppSettings.getInstance().settings.get("vr_direction");
				if (settingItem != null) {
					SettingDialog settingDialog = new SettingDialog((Activity) getContext(), settingItem, null);
					settingDialog.show();
				}
			} else if (id == R.id.img_vr_control) {
				SettingItem settingItem = AppSettings.getInstance().settings.get("vr_control");
				if (settingItem != null) {
					SettingDialog settingDialog = new SettingDialog((Activity) getContext(), settingItem, null);
					settingDialog.show();
				}
			} else if (id == R.id.img_vr_lock) {
				// Flips the adapter's selection lock. The icon changes together with the adapter
				// state on each tap.
				if (pagerAdapter != null) {
					if (pagerAdapter.isSelectable()) {
						pagerAdapter.setSelectionLocked(false);
						vrLockButton.setImageResource(R.drawable.live_btn_lock_off);
					} else {
						pagerAdapter.setSelectionLocked(true);
						vrLockButton.setImageResource(R.drawable.live_btn_lock_on);
					}
				}
			} else if (id == R.id.img_map) {
				// The map button shows the map in the last shown mode when it is hidden, and hides
				// it otherwise. updateLayoutMode then recomputes the action bar cover mode, which
				// depends on the half-map mode.
				if (groupLayout.getMapViewMode() == PreviewGroupLayout.MapViewMode.MAP_HIDE)
					groupLayout.setMapViewMode(groupLayout.getLatestMapViewShownMode());
				else
					groupLayout.setMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE);

				updateLayoutMode();
			}
		}
	};

	private MapViewListener mapListener = new MapViewListener() {
		@Override public void onMapDragged() {

		}

		@Override public void onMapClicked() {
			// Tapping the map hides it only when the map feature is enabled in the app
			// configuration.
			if (AppConfig.mapEnabled) {
				groupLayout.setMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE);
				updateLayoutMode();
			}
		}
	};

	/**
	 * Whether the file on the current page has GPS points. refreshMap sets it, and showControls
	 * reads it before restoring the GPS views.
	 */
	private boolean hasGps = false;

	/**
	 * Same as the overload below with openedDirectly false, so onBack resets the camera when the
	 * preview closes.
	 */
	public static void show(FileInfo currentFile, ArrayList<FileInfo> fileList, CameraDevice cameraDevice,
							DeleteCallback deleteCallback, boolean addToRoot) {
		show(currentFile, fileList, cameraDevice, deleteCallback, false, addToRoot);
	}

	public static void show(FileInfo currentFile, ArrayList<FileInfo> fileList, CameraDevice cameraDevice,
							DeleteCallback deleteCallback, boolean openedDirectly, boolean addToRoot) {
		// The fields are set before the fragment is shown because onCreate already reads
		// cameraDevice, currentFile and fileList to build the action menu.
		PreviewFragment fragment = new PreviewFragment();
		fragment.currentFile = currentFile;
		fragment.fileList = fileList;
		fragment.cameraDevice = cameraDevice;
		fragment.deleteCallback = deleteCallback;
		fragment.openedDirectly = openedDirectly;
		FNFragmentManager.showFragment(fragment, addToRoot);
	}

	private void setupSpeedBoards(final SpeedDashboard speedDashboard, final SimpleSpeedDashboard smallSpeedDashboard) {
		if (speedDashboard == null || smallSpeedDashboard == null) return;

		// These points are captured once and shared by every touch event, so each gesture measures
		// from its own ACTION_DOWN.
		final Point lastPoint = new Point();
		final Point lastTranslation = new Point();
		speedDashboard.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastPoint.set(x, y);
						lastTranslation.set((int) speedDashboard.getTranslationX(), (int) speedDashboard.getTranslationY());
						speedDashboard.setAlpha(0.4f);
						speedDashboard.bringToFront();
						break;
					case MotionEvent.ACTION_MOVE:
						// The new offset is the offset at touch-down plus the raw finger travel.
						// For example, down at (500,800) with offset (0,120), then moving to
						// (560,760), gives offset (60,80).
						speedDashboard.setTranslationX(lastTranslation.x + x - lastPoint.x);
						speedDashboard.setTranslationY(lastTranslation.y + y - lastPoint.y);
						break;
					case MotionEvent.ACTION_UP:
						speedDashboard.setTranslationX(lastTranslation.x + x - lastPoint.x);
						speedDashboard.setTranslationY(lastTranslation.y + y - lastPoint.y);
						speedDashboard.setAlpha(1.0f);

						View parent = (View) speedDashboard.getParent();
						int width = speedDashboard.getWidth();
						if (parent != null) {
							int[] location = new int[2];
							parent.getLocationOnScreen(location);
							// A drop inside the parent, inset by a quarter of the dashboard width,
							// keeps the new place. For example, width 200 gives a 50 px margin, so
							// a parent at (0,100) sized 1080 by 600 accepts x from 50 to 1030 and
							// y from 150 to 650.
							if (x >= location[0] + width / 4 && y >= location[1] + width / 4 &&
									x <= location[0] + parent.getWidth() - width / 4 &&
									y <= location[1] + parent.getHeight() - width / 4)
								return true;

							// Dropped near the edge: switch to the simple dashboard
							smallSpeedDashboard.setVisibility(panelHidden ? View.GONE : View.VISIBLE);
							speedDashboard.setVisibility(View.GONE);

							// The large dashboard gets back its pre-drag offset, so it reappears
							// where it was when the small one is tapped.
							speedDashboard.setTranslationX(lastTranslation.x);
							speedDashboard.setTranslationY(lastTranslation.y);
							Preferences.putInt("preview_speed_board_mode", SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
						}
						break;
				}
				return true;
			}
		});

		smallSpeedDashboard.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				speedDashboard.setVisibility(View.VISIBLE);
				smallSpeedDashboard.setVisibility(View.GONE);
				Preferences.putInt("preview_speed_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
			}
		});
	}

	private void showGpsAt(FileInfo fileInfo, long position) {
		if (!AppConfig.gpsEnabled) return;
		ArrayList<TrackPoint> trackList = fileInfo.gpsPoints;
		if (trackList != null && trackList.size() > 0) {
			// One track point is taken per second of playback. For example, position 12750 ms
			// reads index 12. Positions past the end of the track leave the last shown values in
			// place.
			int second = (int) (position / 1000);
			if (second < trackList.size()) {
				TrackPoint point = trackList.get(second);
				locationInfoView.setGpsData(point);
				speedDashboard.setSpeed(point.getSpeed());
				// The speed unit is read from the map settings with 0 as the default, and is
				// passed only to the small dashboard.
				int speedUnit = settings.get(MapSettings.SettingKey.SPEED_UNIT, 0);
				smallSpeedDashboard.setSpeed(point.getSpeed(), speedUnit);
				if (mapView != null) {
					mapView.moveCamera(point.getLatitude(), point.getLongitude(), true);
				}
			}
		}
	}

	/**
	 * Rebuilds both item lists from scratch. The adapters hold these same lists, so the notify
	 * calls below are what make them redraw.
	 */
	private void rebuildList(ArrayList<FileInfo> fileList) {
		pageItems.clear();
		listItems.clear();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		String activeTimeGroup = "";
		int activePosition = 0, position = 0;
		for (FileInfo fileInfo : fileList) {
			if (fileInfo.fileType != FileInfo.FileType.TYPE_FOLDER) {
				// A header row is added whenever the formatted day differs from the previous
				// file's day, so grouping depends on fileList already being ordered by date. For
				// example, days D1, D1, D2 give rows H(D1), f0, f1, H(D2), f2.
				String timeGroup = sdf.format(fileInfo.date);
				if (!timeGroup.equals(activeTimeGroup)) {
					activeTimeGroup = timeGroup;
					listItems.add(new ListItem(activeTimeGroup));
				}

				pageItems.add(new PageItem(fileInfo));
				listItems.add(new ListItem(fileInfo, position));

				// If currentFile is not in the list, activePosition stays 0 and the first page is
				// selected.
				if (fileInfo.equals(currentFile))
					activePosition = pageItems.size() - 1;

				position++;
			}
		}

		// With no non-folder files left, for example after the last one is deleted, the preview
		// closes instead of showing an empty pager.
		if (position == 0) {
			onBack();
		} else {
			pagerAdapter.notifyDataSetChanged();
			listAdapter.notifyDataSetChanged();

			selectPosition(activePosition, false);

			syncListPosition();

			refreshMap();

			pagerAdapter.setControllerVisible(true);
		}
	}

	private void selectPosition(int position, boolean smooth) {
		// Does nothing while either adapter is empty or the position is past the last page, so
		// callers may pass stale positions.
		if (pagerAdapter.getCount() == 0 || listAdapter.getCount() == 0 || position >= pagerAdapter.getCount())
			return;

		showControls();
		updateLayoutMode();

		currentFile = pageItems.get(position).file;

		// Nmea
		if (AppConfig.pairingEnabled && AppConfig.nmeaEnabled) {
			if (cameraDevice != null){
				String nmeaPath = null;
				if(currentFile.gpsPoints != null && currentFile.gpsPoints.size() > 0){
					nmeaPath = currentFile.gpsPoints.get(0).getGpsFileName();
				}

				// When the first GPS point names no file, a sidecar is requested by swapping the
				// extension of both the local and the device path for ".NMEA", for example
				// "/x/A.MP4" to "/x/A.NMEA". The copy is made only if the local sidecar does not
				// exist yet.
				if(nmeaPath == null || nmeaPath.equals("")){
					final String path = currentFile.getFile().getAbsolutePath();
					File tempNmeaFile = new File(path.substring(0, path.lastIndexOf(".")) + ".NMEA");
					if (!tempNmeaFile.exists()) {
						FileInfo tempNmeaFileInfo = new FileInfo(tempNmeaFile);
						tempNmeaFileInfo.path = currentFile.path.substring(0, currentFile.path.lastIndexOf(".")) + ".NMEA";
						cameraDevice.copyFile(tempNmeaFileInfo, false, 1, true);
					}
				}
			}
		}

		getActionBar().setTitleAndMsg(currentFile.name, null);
		getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);

		// When this runs from onPageSelected the pager is already on the position, so this call
		// only happens for selections that come from the list or from rebuildList.
		if (viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position, smooth);
		}

		// Note: the list position may be a header or not
		int positionWhenSetView = 0;

		// The search can start at the page number because headers only push file rows down. For
		// example, page 3 with two headers above it sits at row 5.
		for (int i = position; i < listAdapter.getCount(); i++) {
			ListItem item = (ListItem) listAdapter.getItem(i);
			if (!item.isHeader && item.index == position) {
				// the real position for header position
				if (i > 0) {
					ListItem listItem = (ListItem) listAdapter.getItem(i - 1);
					// When a header sits directly above the file, the scroll target is the header,
					// so the day label comes into view with the first file of that day.
					positionWhenSetView = listItem.isHeader ? i - 1 : i;
				} else {
					positionWhenSetView = i;
				}

				listAdapter.setSelectedPosition(i);
				break;
			}
		}

		if (selectedPosition != positionWhenSetView) {
			selectedPosition = positionWhenSetView;

			int firstVisiblePosition = listView.getFirstVisiblePosition();
			int lastVisiblePosition = listView.getLastVisiblePosition();

			// The target is at or above the top edge. If smooth and at most three rows away, the
			// list scrolls smoothly to one row above the target; otherwise it jumps. For example,
			// first visible row 10 and target 4 give row 3 and a distance of 7, so the list jumps.
			if (selectedPosition - 1 <= firstVisiblePosition) {
				boolean scrollDiffLessThanThreeItems = (firstVisiblePosition - (selectedPosition - 1)) <= 3;

				// the item above "selectedPosition" is shown too, it may be a header
				final int finalPosition = selectedPosition - 1 < 0 ? 0 : selectedPosition - 1;

				if (!smooth || !scrollDiffLessThanThreeItems) {
					listView.setSelection(finalPosition);
					// List item re-assign, sync here
					syncListPosition();
				} else {
					listView.smoothScrollToPosition(finalPosition);
				}
			} else if (selectedPosition + 1 >= lastVisiblePosition) {
				int firstPositon = selectedPosition + 1;
				if (firstPositon > listItems.size() - 1) {
					firstPositon = listItems.size() - 1;
				}

				boolean scrollDiffLessThanThreeItems = (selectedPosition + 1 - lastVisiblePosition) <= 3;

				if (!smooth || !scrollDiffLessThanThreeItems) {
					listView.setSelection(lastVisiblePosition == -1 ? selectedPosition > 0 ? selectedPosition - 1 : selectedPosition : firstPositon - (lastVisiblePosition - firstVisiblePosition - 1));
					// List item re-assign, sync here
					syncListPosition();
				} else {
					listView.smoothScrollToPosition(firstPositon);
				}
			}
		}
	}

	/**
	 * In landscape, unless the portrait lock is on, the action bar always covers the content. In
	 * portrait it covers only in full screen without the half map, and it is always shown.
	 */
	private void updateLayoutMode() {
		boolean isLandscape = !portraitLocked && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			getActionBar().setCoverMode(true);
		} else {
			boolean isHalfMap = groupLayout.getMapViewMode() == PreviewGroupLayout.MapViewMode.MAP_HALF;
			getActionBar().setCoverMode(!isHalfMap && fullScreen);
			getActionBar().show();
		}

		actionBarHeightView.setVisibility(getActionBar().isCoverMode() && getActionBar().isShown() ? View.VISIBLE : View.GONE);
	}

	/**
	 * A video draws the whole track, centers on the start and marks the end when there are at
	 * least two points. A photo jumps to its first point. The dashboards are then set to the
	 * start.
	 */
	private void loadGpsTrack(FileInfo fileInfo) {
		if (!AppConfig.gpsEnabled) return;
		if (mapView != null) {
			mapView.clearLocation();
			ArrayList<TrackPoint> trackList = fileInfo.gpsPoints;
			if (trackList != null && trackList.size() > 0) {
				if (mapView.isMapReady()) {
					if (fileInfo.fileType == FileInfo.FileType.TYPE_VIDEO) {
						mapView.drawTrack(trackList);
						TrackPoint startPoint = trackList.get(0);
						mapView.setCenter(startPoint.getLatitude(), startPoint.getLongitude());
						if (trackList.size() > 1) {
							TrackPoint endPoint = trackList.get(trackList.size() - 1);
							mapView.setTrackPoint(endPoint.getLatitude(), endPoint.getLongitude());
						}

						mapView.moveCamera(startPoint.getLatitude(), startPoint.getLongitude(), false);
					} else if (fileInfo.fileType == FileInfo.FileType.TYPE_PHOTO) {
						TrackPoint point = trackList.get(0);
						mapView.jumpTo(point.getLatitude(), point.getLongitude());
						mapView.moveCamera(point.getLatitude(), point.getLongitude(), false);
					}

					showGpsAt(fileInfo, 0);
				} else {
					// If the map is not ready yet, refreshMap runs once it is. refreshMap reads
					// the current page again, so the track drawn is that of the page shown by
					// then.
					mapView.setOnMapReadyListener(new MapView2.OnMapReadyListener() {
						@Override public void onMapReady(MapView2 mapView) {
							refreshMap();
						}
					});
				}
			}
		} else {
			showGpsAt(fileInfo, 0);
		}
	}

	/**
	 * Drives the map and GPS views from the file on the current pager item, not from currentFile.
	 * With GPS data it restores the last map mode and the chosen dashboard. Without it, every GPS
	 * view is hidden and the map is forced to hidden.
	 */
	private void refreshMap() {
		if (!AppConfig.gpsEnabled) return;

		FileInfo fileInfo = pageItems.get(viewPager.getCurrentItem()).file;
		ArrayList<TrackPoint> trackList = fileInfo.gpsPoints;
		if (trackList != null && trackList.size() > 0) {
			hasGps = true;
			mapButton.setVisibility(View.VISIBLE);
			groupLayout.setMapViewMode(groupLayout.getLatestMapViewMode());
			loadGpsTrack(fileInfo);
			locationInfoView.setVisibility(View.VISIBLE);

			boolean b = Preferences.getInt("preview_speed_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal()) == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal();
			speedDashboard.setVisibility(b ? View.VISIBLE : View.GONE);
			smallSpeedDashboard.setVisibility(b ? View.GONE : View.VISIBLE);
		} else {
			hasGps = false;
			mapButton.setVisibility(View.GONE);
			locationInfoView.setVisibility(View.GONE);
			speedDashboard.setVisibility(View.GONE);
			smallSpeedDashboard.setVisibility(View.GONE);
			groupLayout.applyMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE, false);
		}

		updateLayoutMode();
	}

	/**
	 * Only the small dashboard's visibility is restored here. The large one keeps whatever
	 * refreshMap or a drag left it at.
	 */
	private void showControls() {
		panelHidden = false;

		shortcutLayout.setVisibility(View.VISIBLE);
		pagerAdapter.setControllerVisible(true);

		if (AppConfig.gpsEnabled && hasGps) {
			locationInfoView.setVisibility(View.VISIBLE);

			boolean b = Preferences.getInt("preview_speed_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal()) == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal();
			smallSpeedDashboard.setVisibility(b ? View.GONE : View.VISIBLE);
		}

		updateShortcuts();
	}

	private void hideControls() {
		// Hides the shortcut panel, the player controls, the location info and the small
		// dashboard, and records the state in panelHidden.
		panelHidden = true;

		shortcutLayout.setVisibility(View.GONE);
		pagerAdapter.setControllerVisible(false);

		if (AppConfig.gpsEnabled) {
			locationInfoView.setVisibility(View.GONE);
			smallSpeedDashboard.setVisibility(View.GONE);
		}

		hideShortcuts();
	}

	private void updateShortcuts() {
		// VR shortcuts are shown only when VR is enabled and the stored display mode is one of the
		// three fisheye-based modes. In every other case all five buttons are hidden.
		int viewMode = Preferences.getInt("vr_display_mode", 0);
		if (AppConfig.vrEnabled) {
			if (viewMode == Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal() || viewMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal() ||
					viewMode == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal()) {
				updateVrVisibility();
			} else {
				vrModeButton.setVisibility(View.GONE);
				glassButton.setVisibility(View.GONE);
				camDirectButton.setVisibility(View.GONE);
				vrControlButton.setVisibility(View.GONE);
				vrLockButton.setVisibility(View.GONE);
			}

			updateVrIcons();
		} else {
			vrModeButton.setVisibility(View.GONE);
			glassButton.setVisibility(View.GONE);
			camDirectButton.setVisibility(View.GONE);
			vrControlButton.setVisibility(View.GONE);
			vrLockButton.setVisibility(View.GONE);
		}
	}

	private void hideShortcuts() {
		vrModeButton.setVisibility(View.GONE);
		camDirectButton.setVisibility(View.GONE);
		glassButton.setVisibility(View.GONE);
		vrControlButton.setVisibility(View.GONE);
		vrLockButton.setVisibility(View.GONE);
	}

	private void resetListState() {
		// Drops the list adapter's transient state. It is called before deletions, on flings,
		// before playback prepares and on pause.
		listAdapter.refresh();
	}

	private void syncListPosition() {
		// Thumbnails of the files in missingFiles are preloaded only while the pager has no video
		// motion.
		if (!pagerAdapter.hasVideoMotion()) {
			listAdapter.preloadVisible(missingFiles);
		}
	}

	private void updateVrIcons() {
		// Each icon follows its stored preference. A stored value that matches none of the cases
		// leaves that icon as it was.
		int camDirect = Preferences.getInt("vr_direction", 0);
		int glass = Preferences.getInt("vr_settings", 0);
		int fisheyes = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
		int control = Preferences.getInt("vr_control", 0);

		if (camDirect == Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal())
			camDirectButton.setImageResource(R.drawable.live_btn_cam_bottom);
		else if (camDirect == Preferences.SettingsPosition.SETTINGS_UPPER.ordinal())
			camDirectButton.setImageResource(R.drawable.live_btn_cam_upper);
		else if (camDirect == Preferences.SettingsPosition.SETTINGS_FRONT.ordinal())
			camDirectButton.setImageResource(R.drawable.live_btn_cam_front);

		if (glass == Preferences.SettingsMode.SETTINGS_VR.ordinal())
			glassButton.setImageResource(R.drawable.live_btn_glass_on);
		else if (glass == Preferences.SettingsMode.SETTINGS_NORMAL.ordinal())
			glassButton.setImageResource(R.drawable.live_btn_glass_off);

		if (fisheyes == Preferences.ViewMode.MODE_NORMAL.ordinal()) {
			vrModeButton.setImageResource(R.drawable.live_btn_normal);
		} else if (fisheyes == Preferences.ViewMode.MODE_360_VR.ordinal()) {
			vrModeButton.setImageResource(R.drawable.live_btn_vr);
		} else if (fisheyes == Preferences.ViewMode.MODE_BALL.ordinal()) {
			vrModeButton.setImageResource(R.drawable.live_btn_ball);
		} else if (fisheyes == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()) {
			vrModeButton.setImageResource(R.drawable.live_btn_segmentation);
		} else if (fisheyes == Preferences.ViewMode.MODE_ASTEROID.ordinal()) {
			vrModeButton.setImageResource(R.drawable.live_btn_asteroid);
		}

		if (control == Preferences.ControlType.CONTROL_MOTION_WITH_TOUCH.ordinal())
			vrControlButton.setImageResource(R.drawable.live_btn_vr_motion_with_touch);
		else if (control == Preferences.ControlType.CONTROL_MOTION.ordinal())
			vrControlButton.setImageResource(R.drawable.live_btn_vr_motion);
		else if (control == Preferences.ControlType.CONTROL_TOUCH.ordinal())
			vrControlButton.setImageResource(R.drawable.live_btn_vr_touch);

		if (pagerAdapter != null) {
			if (pagerAdapter.isSelectable())
				vrLockButton.setImageResource(R.drawable.live_btn_lock_on);
			else
				vrLockButton.setImageResource(R.drawable.live_btn_lock_off);
		}
	}

	private void updateVrVisibility() {
		// Which buttons show depends on the stored fisheye mode. In the 360 and ball modes the
		// control button appears only when the pager has photo motion or an active video. A mode
		// that matches no case leaves visibility unchanged.
		int fisheyes = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());

		if (fisheyes == Preferences.ViewMode.MODE_NORMAL.ordinal()) {
			vrModeButton.setVisibility(View.VISIBLE);
			glassButton.setVisibility(View.GONE);
			camDirectButton.setVisibility(View.GONE);
			vrControlButton.setVisibility(View.GONE);
			vrLockButton.setVisibility(View.VISIBLE);
		} else if (fisheyes == Preferences.ViewMode.MODE_360_VR.ordinal()) {
			vrModeButton.setVisibility(View.VISIBLE);
			glassButton.setVisibility(View.VISIBLE);
			camDirectButton.setVisibility(View.VISIBLE);
			if (!pagerAdapter.hasPhotoMotion() && !pagerAdapter.hasActiveVideo())
				vrControlButton.setVisibility(View.GONE);
			else
				vrControlButton.setVisibility(View.VISIBLE);
			vrLockButton.setVisibility(View.VISIBLE);
		} else if (fisheyes == Preferences.ViewMode.MODE_BALL.ordinal()) {
			vrModeButton.setVisibility(View.VISIBLE);
			glassButton.setVisibility(View.GONE);
			camDirectButton.setVisibility(View.VISIBLE);
			if (!pagerAdapter.hasPhotoMotion() && !pagerAdapter.hasActiveVideo())
				vrControlButton.setVisibility(View.GONE);
			else
				vrControlButton.setVisibility(View.VISIBLE);
			vrLockButton.setVisibility(View.VISIBLE);
		} else if (fisheyes == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()) {
			vrModeButton.setVisibility(View.VISIBLE);
			glassButton.setVisibility(View.GONE);
			camDirectButton.setVisibility(View.GONE);
			vrControlButton.setVisibility(View.GONE);
			vrLockButton.setVisibility(View.VISIBLE);
		} else if (fisheyes == Preferences.ViewMode.MODE_ASTEROID.ordinal()) {
			vrModeButton.setVisibility(View.VISIBLE);
			glassButton.setVisibility(View.GONE);
			camDirectButton.setVisibility(View.GONE);
			vrControlButton.setVisibility(View.VISIBLE);
			vrLockButton.setVisibility(View.VISIBLE);
		}
	}

	private void enableOrientationListener() {
		// At most one listener exists at a time. An angle from 0 to 30 or from 330 up counts as
		// upright and releases the portrait lock. The >= 0 check keeps the unknown-orientation
		// value -1 from matching.
		if (orientationListener == null) {
			orientationListener = new OrientationEventListener(getActivity()) {
				@Override public void onOrientationChanged(int orientation) {
					if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						portraitLocked = false;
						disableOrientationListener();
					}
				}
			};
			orientationListener.enable();
		}
	}

	private void disableOrientationListener() {
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
	}

	private void resetSpeedBoardPosition() {
		if (!AppConfig.gpsEnabled) return;

		// In landscape the large dashboard starts below the spacer's height, so it is not under
		// the covering action bar. In portrait it returns to its layout position.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		speedDashboard.setTranslationX(0);
		speedDashboard.setTranslationY(landscape ? actionBarHeightView.getLayoutParams().height : 0);
	}

	@Override public void onItem(FileInfo fileInfo) {
		// A file whose thumbnail file does not exist yet is remembered for later preloading. The
		// pager and list are updated either way.
		if (!fileInfo.getThumbFile().exists()) {
			missingFiles.add(fileInfo);
		}

		pagerAdapter.refreshThumbnail(fileInfo);

		listAdapter.updateFile(fileInfo);
	}

	@Override public void onItemRange(FileInfo fileInfo, long rangeStart, long rangeEnd, TransferStatus status) {
		// pair
		if (AppConfig.pairingEnabled && AppConfig.nmeaEnabled && status == TransferStatus.DOWNLOADED) {
			if (fileInfo.fileType == FileInfo.FileType.TYPE_VIDEO && cameraDevice != null) {
				final String path = fileInfo.getFile().getAbsolutePath();
				File tempNmeaFile = new File(path.substring(0, path.lastIndexOf(".")) + ".NMEA");
				FileInfo tempNmeaFileInfo = new FileInfo(tempNmeaFile);
				tempNmeaFileInfo.path = fileInfo.path.substring(0, fileInfo.path.lastIndexOf(".")) + ".NMEA";
				cameraDevice.copyFile(tempNmeaFileInfo, false, 1, true);
			} else if (fileInfo.fileType == FileInfo.FileType.TYPE_OTHER) {
				String prefix = fileInfo.name.substring(0, fileInfo.name.lastIndexOf("."));
				for (FileInfo file : fileList) {
					if (file.name.contains(prefix)) {
						fileManager.enqueuePending(file, false);
						break;
					}
				}
			}
		}

		// Every range update reaches both adapters, whether or not a pairing branch ran.
		pagerAdapter.onDownloadStateChanged(fileInfo, rangeStart, rangeEnd, status);

		listAdapter.onDownloadStateChanged(fileInfo, rangeStart, rangeEnd, status);
	}

	@Override public void onList(ArrayList<CameraDevice> usbDeviceList) {
		// Leave the preview once the shown camera is no longer in the list
		if (cameraDevice != null) {
			for (CameraDevice device : usbDeviceList) {
				// Camera devices are compared with equals. If a match is found the preview stays
				// open.
				if (device.equals(cameraDevice)) return;
			}

			pagerAdapter.pauseAndReset();
			LiveFragment.showFragment(true);
		}
	}

	@Override public void onLists(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
		// Successful deletions are removed from the shared list. For a paired remote camera,
		// FileManager.removeAllMatching also runs on the list before the callback and rebuild.
		fileList.removeAll(successList);
		if (AppConfig.pairingEnabled && cameraDevice != null && cameraDevice.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
			FileManager.removeAllMatching(fileList, successList);
		}
		if (deleteCallback != null) {
			deleteCallback.onDelete(successList.toArray(new FileInfo[successList.size()]));
		}

		// The toast text is built in order. For example, one success and failures A and B give the
		// success text, a newline, "A\n", "B\n", then the failure text. No toast is shown when
		// both lists are empty.
		String msg = "";
		if (successList.size() > 0) {
			Logger.log("PreviewFragment", "successList: " + successList);
			msg += getString(R.string.msg_error_delete_success);
		}

		if (failList.size() > 0) {
			if (!msg.equals("")) msg += "\n";
			Logger.log("PreviewFragment", "failList: " + failList);

			for (FileInfo fileInfo : failList) {
				msg += fileInfo.name + "\n";
			}
			msg += getString(R.string.msg_error_delete_fail);
		}

		if (!msg.equals("")) MyApplication.showToast(msg, Toast.LENGTH_SHORT);

		// Rebuilding selects currentFile again if it survived, otherwise the first page, and
		// closes the preview when no files remain.
		rebuildList(fileList);
	}

	@Override public void onArray(SettingItem... settingItems) {
		// A mode update that is not "playback" pauses playback, resets the camera off the main
		// thread and switches to the live screen, ignoring the remaining items. Any update other
		// than a battery level refreshes the VR icons and resumes the pager views.
		boolean needUpdateParam = false;

		for (SettingItem settingItem : settingItems) {
			if (settingItem != null) {
				if (settingItem.type.equals("mode") && !settingItem.status.equals("playback")) {
					pagerAdapter.pauseAndReset();

					new Thread(new Runnable() {
						@Override public void run() {
							cameraDevice.reset();
						}
					}).start();

					LiveFragment.showFragment(true);
					return;
				}

				if (!settingItem.type.equals("battery_level")) {
					needUpdateParam = true;
				}
			}
		}

		if (needUpdateParam) {
			updateVrIcons();

			if (pagerAdapter != null)
				pagerAdapter.resumeAllViews();
		}
	}

	@Override public void onBack() {
		// The preview is left only when pauseAndReset returns false. Unless it was opened
		// directly, the camera is reset on a background thread before leaving.
		if (!pagerAdapter.pauseAndReset()) {
			if (!openedDirectly && cameraDevice != null) {
				new Thread(new Runnable() {
					@Override public void run() {
						cameraDevice.reset();
					}
				}).start();
			}

			super.onBack();
		}
	}

	@Override public void onRemoveItem(FileInfo file) {
		// The map is refreshed only when the removed file is the one on the current page.
		int position = viewPager.getCurrentItem();
		if (pageItems.size() > position) {
			FileInfo fileInfo = pageItems.get(position).file;
			if (fileInfo == null) return;
			if (file.equals(fileInfo)) {
				refreshMap();
			}
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		// The layout mode and dashboard offset are recomputed for the new orientation. The
		// controls are shown again, and landscape is always passed to the adapter as full screen.
		super.onConfigurationChanged(newConfig);

		updateLayoutMode();

		resetSpeedBoardPosition();

		boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		pagerAdapter.setControllerVisible(true);
		pagerAdapter.setFullScreen(isLandscape || fullScreen);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fileManager = FileManager.getInstance();
		autoScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
		// The item lists are created here and handed to the adapters, so later clear and add calls
		// in rebuildList change what the adapters show.
		pagerAdapter = new PreviewPagerAdapter(getActivity(), pageItems = new ArrayList<>(), cameraDevice);
		pagerAdapter.setListener(adapterListener);
		listAdapter = new PreviewListAdapter(getActivity(), listItems = new ArrayList<>(), cameraDevice);
		missingFiles = new ArrayList<>();
		firstLoad = true;

		settings = MapSettings.getInstance(getActivity().getApplication());

		// Delete is always the first entry. More than one entry therefore means editing or lock
		// was added, which decides below between a popup menu and a direct delete button.
		actionItems.add(new FNActionBar.PopupItem(R.drawable.file_btn_delete, getString(R.string.fn_btn_delete), null, R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg));

		if (AppConfig.editingEnabled)
			actionItems.add(new FNActionBar.PopupItem(R.drawable.editing_btn_function_editing, getString(R.string.fn_editing_entrance), null, R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg));

		// The lock action is offered only for paired remote cameras that expose file_protect, and
		// only when the current file's path contains "dcim". Without a starting file, the first
		// entry is read, as in onCreateView's fallback.
		if (AppConfig.pairingEnabled && cameraDevice != null && cameraDevice.source == CameraDevice.CameraSource.CAMERA_REMOTE
				&& cameraDevice.connection.settings.get("file_protect") != null && (currentFile != null ? currentFile : fileList.get(0)).path.toLowerCase().contains("dcim"))
			actionItems.add(new FNActionBar.PopupItem(R.drawable.folder_btn_lock, getString(R.string.fn_btn_lock), null, R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg));
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// The title needs a file, so a null start file falls back to the first list entry,
		// matching onCreate.
		if (currentFile == null) currentFile = fileList.get(0);

		getActionBar().setTitleAndMsg(currentFile.name, null);
		getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
		getActionBar().setLeftIcon(0, null);
		getActionBar().hideAll();
		// With only the delete entry, the right icon is the delete button and goes straight to the
		// delete dialog. Otherwise it opens the popup and routes the choice to actionBarListener.
		getActionBar().setRightIcon1(actionItems.size() > 1 ? R.drawable.folder_btn_mode_list : R.drawable.file_btn_delete, new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (actionItems.size() > 1) {
					getActionBar().showPopup(actionItems.toArray(new FNActionBar.PopupItem[actionItems.size()]), false);
					getActionBar().setTitleListener(actionBarListener, false);
				} else {
					if (!pagerAdapter.isPlayingAt(viewPager.getCurrentItem())) {
						pagerAdapter.pauseAndReset();

						final FileInfo file = pageItems.get(viewPager.getCurrentItem()).file;
						String message = AppConfig.pairingEnabled && cameraDevice != null && cameraDevice.source == CameraDevice.CameraSource.CAMERA_REMOTE ?
								getString(R.string.fn_msg_pair_file_delete_single) : getString(R.string.fn_msg_file_delete_single);
						DialogHelper.showMessageWithTwoButtons(getActivity(), null, message, Gravity.CENTER,
								getString(R.string.fn_btn_delete), new DialogBuilder.ButtonListener() {
									@Override public void onButtonClicked(DialogBuilder dialog, int id) {
										FileInfo[] files = new FileInfo[]{file};
										resetListState();
										fileManager.deleteFiles(cameraDevice, getActivity(), files);
									}
								}, getString(R.string.fn_btn_cancel), null);
					} else {
						MyApplication.showToast(getString(R.string.fn_msg_can_not_delete_while_play), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		View rootView = inflater.inflate(R.layout.fragment_preview, null);

		// The inflated tree is scaled before any view is looked up or measured.
		autoScaler.scaleView(rootView);

		shortcutLayout = (LinearLayout) rootView.findViewById(R.id.ll_shortcut);
		vrModeButton = (ImageView) rootView.findViewById(R.id.img_vr_mode);
		camDirectButton = (ImageView) rootView.findViewById(R.id.img_cam_direct);
		glassButton = (ImageView) rootView.findViewById(R.id.img_glass);
		vrControlButton = (ImageView) rootView.findViewById(R.id.img_vr_control);
		vrLockButton = (ImageView) rootView.findViewById(R.id.img_vr_lock);
		mapButton = (ImageView) rootView.findViewById(R.id.img_map);

		groupLayout = (PreviewGroupLayout) rootView.findViewById(R.id.group_layout);
		viewPager = groupLayout.getViewPager();
		listView = groupLayout.getListView();

		speedDashboard = (SpeedDashboard) rootView.findViewById(R.id.speed_dashboard);
		smallSpeedDashboard = (SimpleSpeedDashboard) rootView.findViewById(R.id.small_speed_dashboard);
		locationInfoView = (LocationInfoView) rootView.findViewById(R.id.loc_info);
		actionBarHeightView = rootView.findViewById(R.id.action_bar_height);

		vrModeButton.setOnClickListener(shortcutClickListener);
		camDirectButton.setOnClickListener(shortcutClickListener);
		glassButton.setOnClickListener(shortcutClickListener);
		vrControlButton.setOnClickListener(shortcutClickListener);
		vrLockButton.setOnClickListener(shortcutClickListener);
		mapButton.setOnClickListener(shortcutClickListener);

		groupLayout.setOnGroupLayoutListener(layoutListener);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(R.color.transparent);

		pagerAdapter.setViewPager(viewPager);
		listAdapter.setListView(listView);

		// The adapters were given their pager and list before being attached, and the listeners
		// are set after.
		viewPager.setAdapter(pagerAdapter);
		listView.setAdapter(listAdapter);

		viewPager.setOnPageChangeListener(pageChangeListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);

		// With GPS enabled a preview-style map is created and handed to the group layout, and the
		// large dashboard is positioned and made draggable. Otherwise every GPS view is hidden for
		// good.
		if (AppConfig.gpsEnabled) {
			mapView = new MapView2(getContext(), MapView2.Style.STYLE_PREVIEW);
			mapView.setMyLocationType(0);
			mapView.setOnMapViewListener(mapListener);

			resetSpeedBoardPosition();
			setupSpeedBoards(speedDashboard, smallSpeedDashboard);
			groupLayout.setMapView(mapView);
		} else {
			mapButton.setVisibility(View.GONE);
			locationInfoView.setVisibility(View.GONE);
			speedDashboard.setVisibility(View.GONE);
			smallSpeedDashboard.setVisibility(View.GONE);
		}
		// The map always starts hidden. refreshMap shows it once the current file turns out to
		// have GPS points.
		groupLayout.applyMapViewMode(PreviewGroupLayout.MapViewMode.MAP_HIDE, false);

		groupLayout.setFullScreen(fullScreen);

		updateLayoutMode();

		// Only the first view creation fills the lists and selects the start page. A later
		// recreation keeps the existing items.
		if (firstLoad) {
			rebuildList(fileList);
			firstLoad = false;
		}

		return rootView;
	}

	@Override public void onDestroyView() {
		// The adapters are detached from the views that are going away. They stay on the fragment
		// and are attached again in onCreateView.
		viewPager.setAdapter(null);
		listView.setAdapter(null);

		super.onDestroyView();
	}

	@Override public void onPause() {
		// Going to the background stops the orientation listener, drops the list's transient state
		// and pauses every video. The portrait lock flag itself is left as it is.
		disableOrientationListener();
		resetListState();
		pagerAdapter.pauseAllVideos();
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
		// Thumbnail preloading resumes for the visible rows when the fragment comes back.
		syncListPosition();
	}
}
