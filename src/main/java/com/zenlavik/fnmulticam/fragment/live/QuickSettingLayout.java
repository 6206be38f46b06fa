/*
 * Builds a full-screen popup of quick settings for the live view and carries out what the user
 * taps in it. The popup offers capture modes, display (fisheye or dewarp) modes and per-camera
 * settings. update() fills the shared items list from the current cameras and capture mode and
 * gives it to the grid through a new adapter. The click listener looks items up by grid position
 * in that same list, so the list must not change while an adapter is showing it. A selectable item
 * goes through onItemSelected and applyItemState into the video or photo fisheye appliers. Those
 * appliers write the camera setting on a background thread, then update preferences and the
 * RemoteCameraView. Other items open a SettingDialog or the settings fragment. hide() detaches the
 * adapter and hides the layout.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraSource;
import com.zenlavik.fnmulticam.camera.CameraDevice.CaptureMode;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.setting.SettingsFragment;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.GridListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Takes its own touches as well as the grid's, so that a tap on the dimmed backdrop around the
 * grid closes the popup.
 */
public class QuickSettingLayout extends LinearLayout implements View.OnTouchListener {
    private GridListView gridListView;
    /**
     * Rebuilt by update() and read by grid position in the click listener; the adapter is built on
     * this same list, so positions match only while the two stay in step.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    /**
     * Selectable items switch capture or display mode. All other items open a dialog for their
     * preference setting, or else open the settings screen.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long l) {
            // The position comes from the adapter that update() built on this list, so it indexes
            // the same entries.
            SettingItem item = items.get(position);
            if (item.selectable) {
                Logger.log("QuickSettingLayout", "onPopupItemClick: position: " + position + ", cameraMode: " + item.captureMode);
                // Plain video and photo close the popup and broadcast the new capture mode. The
                // timelapse, burst and self-timer modes each open a dialog for the camera setting
                // named by its string key, and the popup stays open. Any capture mode not listed
                // here falls through to onItemSelected alone.
                if (item.captureMode == CaptureMode.MODE_VIDEO) {
                    hide();
                    FNFragmentManager.dispatchMessage(CaptureMode.MODE_VIDEO, null);
                } else if (item.captureMode == CaptureMode.MODE_VIDEO_TIMELAPSE) {
                    // Reads the setting from the item's own camera. Multi-camera updates add only
                    // plain video and photo items, with a null camera, so only single-camera items
                    // reach this branch.
                    new SettingDialog((Activity) getContext(), item.camera.connection.settings.get("video_timelapse"), item.camera).show();
                } else if (item.captureMode == CaptureMode.MODE_PHOTO) {
                    hide();
                    FNFragmentManager.dispatchMessage(CaptureMode.MODE_PHOTO, null);
                } else if (item.captureMode == CaptureMode.MODE_PHOTO_TIMELAPSE) {
                    new SettingDialog((Activity) getContext(), item.camera.connection.settings.get("photo_timelapse"), item.camera).show();
                } else if (item.captureMode == CaptureMode.MODE_PHOTO_CAPTURE) {
                    new SettingDialog((Activity) getContext(), item.camera.connection.settings.get("capture_mode"), item.camera).show();
                } else if (item.captureMode == CaptureMode.MODE_PHOTO_SELFTIMER) {
                    new SettingDialog((Activity) getContext(), item.camera.connection.settings.get("photo_selftimer"), item.camera).show();
                }
                // Runs for every selectable item, capture-mode items included; onItemSelected acts
                // only for remote cameras, so items with a null camera do nothing further.
                onItemSelected(item);
            } else {
                // Non-selectable entries are the camera settings from the quick-setting section
                // and the trailing other-settings entry, which has no preference setting.
                com.zenlavik.fnmulticam.prefs.SettingItem settingInfo = item.prefSetting;
                Logger.log("QuickSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + settingInfo);
                if (settingInfo != null) {
                    new SettingDialog((Activity) getContext(), settingInfo, item.camera).show();
                } else if (item.camera == null) {
                    SettingsFragment.show(null, false);
                } else if (item.camera.source == CameraSource.CAMERA_PHONE) {
                    if (item.camera.canEnterMode(true, CaptureMode.MODE_PLAYBACK)) {
                        SettingsFragment.show(null, false);
                    }
                } else if (item.camera.checkIdle(true)) {
                    SettingsFragment.show(item.camera, false);
                }
            }
        }
    };

    /**
     * Every constructor calls init(), so the grid exists before update() or hide() can use it.
     */
    public QuickSettingLayout(Context context) {
        super(context);
        init();
    }

    public QuickSettingLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public QuickSettingLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    /**
     * Adds the display-mode section for a remote camera; in video mode the video fisheye
     * setting wins, then the photo one in photo mode, else the app-side modes.
     */
    private void addFisheyeOptions(CameraDevice cameraDevice) {
        // Only remote cameras get a display-mode section, and only when the remote feature is on;
        // phone cameras add nothing here.
        if (AppConfig.remoteEnabled && cameraDevice.source == CameraSource.CAMERA_REMOTE) {
            HashMap<String, com.zenlavik.fnmulticam.prefs.SettingItem> map = cameraDevice.connection.settings;
            if (map != null) {
                // The camera's mode picks which fisheye setting to look for. Example: a video-mode
                // camera with video_fisheye_mode uses it and returns at once. If that setting is
                // missing, the photo check runs next, and then the generic key.
                boolean videoMode = cameraDevice.isVideoMode();
                boolean photoMode = cameraDevice.isPhotoMode();
                if (videoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem settingItem = map.get("video_fisheye_mode");
                    if (settingItem != null) {
                        addDisplayModeItems(cameraDevice, settingItem);
                        return;
                    }
                }
                if (photoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem settingItem = map.get("photo_fisheye_mode");
                    if (settingItem != null) {
                        addDisplayModeItems(cameraDevice, settingItem);
                        return;
                    }
                }
                com.zenlavik.fnmulticam.prefs.SettingItem settingItem = map.get("fisheye_mode");
                // Without a fisheye_mode setting the app-side display modes are offered
                if (settingItem == null) {
                    addDisplayModeItems(cameraDevice, settingItem);
                }
            }
        }
    }

    /**
     * Reached only through onItemSelected's remote-camera path, so the cast depends on that
     * camera's status panel being a RemoteCameraView; the int is passed straight to
     * applyVrSettings.
     */
    private void applyProjection(CameraDevice cameraDevice, int i) {
        ((RemoteCameraView) cameraDevice.getStatusPanel()).applyVrSettings(i);
    }

    /**
     * Uses the same cast as applyProjection; the two ints are a direction and a display-mode
     * value, in that order.
     */
    private void applyVrOrientation(CameraDevice cameraDevice, int i, int i2) {
        ((RemoteCameraView) cameraDevice.getStatusPanel()).setVrOrientation(i, i2);
    }

    /**
     * A null setting gives the app-side list: normal, half-dewarp VR and, when fisheyesEnabled is
     * set, single fisheye. Each is marked current when its ordinal equals the stored
     * vr_display_mode. A non-null setting gives items only for option names the camera reports.
     */
    private void addDisplayModeItems(CameraDevice cameraDevice, com.zenlavik.fnmulticam.prefs.SettingItem fisheyeSetting) {
        if (fisheyeSetting == null) {
            // The default of 0 marks whichever DisplayMode has ordinal 0 as current when nothing
            // has been stored yet.
            int position = Preferences.getInt("vr_display_mode", 0);
            items.add(new SettingItem(getContext().getString(R.string.fn_title_display_mode)));
            items.add(new SettingItem(R.drawable.display_btn_mode_normal, getContext().getString(R.string.fn_title_display_mode_normal), cameraDevice, Preferences.DisplayMode.MODE_NORMAL, position == Preferences.DisplayMode.MODE_NORMAL.ordinal()));
            items.add(new SettingItem(R.drawable.display_btn_mode_vr, getContext().getString(R.string.fn_title_display_mode_vr), cameraDevice, Preferences.DisplayMode.MODE_HALF_DEWARP, position == Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal()));
            if (AppConfig.fisheyesEnabled) {
                items.add(new SettingItem(R.drawable.display_btn_mode_fisheyes, getContext().getString(R.string.fn_title_display_mode_fisheyes), cameraDevice, Preferences.DisplayMode.MODE_SINGLE_FISHEYES, position == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal()));
            }
        } else {
            // The options are the camera's allowed values; the current value comes from the
            // camera's video or photo fisheye mode, not from this setting's status.
            ArrayList<String> list = fisheyeSetting.options;
            String shortSetting;
            // With a camera in neither video nor photo mode, shortSetting stays null and no
            // section is added.
            if (cameraDevice.isVideoMode()) {
                shortSetting = cameraDevice.getVideoFisheyeMode();
            } else if (cameraDevice.isPhotoMode()) {
                shortSetting = cameraDevice.getPhotoFisheyeMode();
            } else {
                shortSetting = null;
            }
            // With one option or fewer there is nothing to choose, so no header is added. Example:
            // options ["normal", "half_dewarp"] and a current value of "half_dewarp" add the
            // header, an unmarked normal 180 item and a marked VR item.
            if (shortSetting != null && list != null && list.size() > 1) {
                items.add(new SettingItem(getContext().getString(R.string.fn_title_display_mode)));
                // Each loop only checks that one known name is present and adds at most one item,
                // thanks to the break. The items therefore appear in this fixed order whatever
                // order the options have. Repeated names give one item, and unknown names give
                // none.
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("single_fisheye")) {
                    } else {
                        Preferences.getInt("vr_display_mode", 0);
                        // The item is marked current by comparing the video or photo fisheye mode
                        // chosen above against the option name, not the setting's status.
                        items.add(new SettingItem(R.drawable.display_btn_mode_fisheyes, getContext().getString(R.string.fn_title_display_mode_fisheyes), cameraDevice, LiveFragment.FisheyeMode.MODE_FISHEYES, shortSetting.equals("single_fisheye")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("normal")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_normal_180, getContext().getString(R.string.fn_title_display_mode_normal_180), cameraDevice, LiveFragment.FisheyeMode.MODE_NORMAL_180, shortSetting.equals("normal")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("360_all")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_normal_360, getContext().getString(R.string.fn_title_display_mode_normal_360), cameraDevice, LiveFragment.FisheyeMode.MODE_NORMAL_360, shortSetting.equals("360_all")));
                        break;
                    }
                }
                // The ball item is offered only when ballEnabled is set, even if the camera lists
                // fisheye_ball.
                if (AppConfig.ballEnabled) {
                    Preferences.getInt("vr_display_mode", 0);
                    for (int i3 = 0; i3 < list.size(); i3++) {
                        if (!fisheyeSetting.options.get(i3).equals("fisheye_ball")) {
                        } else {
                            items.add(new SettingItem(R.drawable.display_btn_mode_ball, getContext().getString(R.string.fn_title_display_mode_ball), cameraDevice, LiveFragment.FisheyeMode.MODE_FISHEYES_BALL, shortSetting.equals("fisheye_ball")));
                            break;
                        }
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("half_dewarp")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_vr, getContext().getString(R.string.fn_title_display_mode_vr), cameraDevice, LiveFragment.FisheyeMode.MODE_360_VR, shortSetting.equals("half_dewarp")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("full_dewarp")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_720, getContext().getString(R.string.fn_title_display_mode_720), cameraDevice, LiveFragment.FisheyeMode.MODE_360_VR_DUAL_CAM, shortSetting.equals("full_dewarp")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("car_mode")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_car, getContext().getString(R.string.fn_title_display_mode_car), cameraDevice, LiveFragment.FisheyeMode.MODE_CAR, shortSetting.equals("car_mode")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("2in1")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_segmentation_2in1, getContext().getString(R.string.fn_title_display_mode_2in1), cameraDevice, LiveFragment.FisheyeMode.MODE_SEGMENTATION_2IN1, shortSetting.equals("2in1")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("3in1")) {
                    } else {
                        items.add(new SettingItem(R.drawable.display_btn_mode_segmentation_3in1, getContext().getString(R.string.fn_title_display_mode_3in1), cameraDevice, LiveFragment.FisheyeMode.MODE_SEGMENTATION_3IN1, shortSetting.equals("3in1")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("180_front")) {
                    } else {
                        items.add(new SettingItem(R.drawable.live_btn_front_camera_mode, getContext().getString(R.string.fn_title_display_mode_180_front), cameraDevice, LiveFragment.FisheyeMode.MODE_180_FRONT, shortSetting.equals("180_front")));
                        break;
                    }
                }
                for (int i3 = 0; i3 < list.size(); i3++) {
                    if (!fisheyeSetting.options.get(i3).equals("180_back")) {
                    } else {
                        items.add(new SettingItem(R.drawable.live_btn_back_camera_mode, getContext().getString(R.string.fn_title_display_mode_180_back), cameraDevice, LiveFragment.FisheyeMode.MODE_180_BACK, shortSetting.equals("180_back")));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps a display mode to the camera's video fisheye value and sends it. On success it stores
     * the matching display mode and reconfigures the remote view. Other parts of the app learn of
     * the change through dispatchArray.
     */
    private void applyVideoFisheyeMode(CameraDevice cameraDevice, final LiveFragment.FisheyeMode fisheyeMode) {
        final com.zenlavik.fnmulticam.prefs.SettingItem videoFisheyeSettingItem = cameraDevice.connection.settings.get("video_fisheye_mode");
        final RemoteCameraView remoteCameraView = (RemoteCameraView) cameraDevice.getStatusPanel();
        // The preferences are read on the calling thread before the worker starts. The worker then
        // uses these snapshots, not values written in the meantime.
        final int prefSettingsMode = Preferences.getInt("vr_settings", 0);
        final int direction = Preferences.getInt("vr_direction", 0);
        final int prefDisplayMode = Preferences.getInt("vr_display_mode", 0);
        // Nothing is sent, and no preference changes, when the camera lacks the setting or
        // checkIdle rejects the request.
        if (videoFisheyeSettingItem != null && cameraDevice.checkIdle(true)) {
            // The camera write runs off the calling thread, so this method returns before the
            // setting has been applied.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String value;
                    // FisheyeMode values with no branch here leave value null, so nothing is sent;
                    // capture-mode items with no fisheye mode end this way.
                    if (fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_180) {
                        value = "normal";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_360) {
                        value = "360_all";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES) {
                        value = "single_fisheye";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_2IN1) {
                        value = "2in1";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_3IN1) {
                        value = "3in1";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_4IN1) {
                        value = "4in1";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR) {
                        value = "half_dewarp";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR_DUAL_CAM) {
                        value = "full_dewarp";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES_BALL) {
                        value = "fisheye_ball";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_180_FRONT) {
                        value = "180_front";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_180_BACK) {
                        value = "180_back";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_CAR) {
                        value = "car_mode";
                    } else {
                        value = null;
                    }
                    // Counts as changed when the camera already holds the value, with no request
                    // sent, or when setAppSetting reports success. On failure no preference or
                    // view changes.
                    boolean changed = false;
                    if (value != null) {
                        changed = videoFisheyeSettingItem.status.equals(value) || cameraDevice.setAppSetting(videoFisheyeSettingItem, value, true, true).success;
                    }
                    if (changed) {
                        // Unlike the photo path, the orientation call here gets the display mode
                        // read before the worker started, not a fixed HALF_DEWARP value.
                        if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                            applyVrOrientation(cameraDevice, direction, prefDisplayMode);
                            applyDewarpMode(remoteCameraView, prefSettingsMode);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR_DUAL_CAM) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                            applyVrOrientation(cameraDevice, direction, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                            applyDewarpMode(remoteCameraView, prefSettingsMode);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
                            applyProjection(cameraDevice, 1);
                            applyDewarpMode(remoteCameraView, PlayerBase.TYPE_NORMAL);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES_BALL) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_BALL.ordinal());
                            applyViewAngle(cameraDevice, direction, prefDisplayMode);
                            applyDewarpMode(remoteCameraView, PlayerBase.TYPE_NORMAL);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_4IN1 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_3IN1 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_2IN1 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_180 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_360 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_180_BACK ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_180_FRONT ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_CAR) {
                            // All flat and split layouts share one result: the stored mode becomes
                            // MODE_NORMAL, projection 0 and the normal dewarp type. Example:
                            // picking 360_all with the camera already at "360_all" sends nothing
                            // but still runs this branch.
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_NORMAL.ordinal());
                            applyProjection(cameraDevice, 0);
                            applyDewarpMode(remoteCameraView, PlayerBase.TYPE_NORMAL);
                        }
                        // Broadcast only after a successful change, so listeners never see a value
                        // the camera rejected.
                        FNFragmentManager.dispatchArray(videoFisheyeSettingItem);
                    }
                }
            }).start();
        }
    }

    /**
     * Both dewarp inputs pass through this method: the stored vr_settings value or
     * PlayerBase.TYPE_NORMAL.
     */
    private void applyDewarpMode(RemoteCameraView remoteCameraView, int i) {
        remoteCameraView.setDewarpMode(i);
    }

    /**
     * Applies a display-mode item; cameras in video or photo mode with a fisheye mode of that mode go
     * through the camera setting, all others only change the local view and preference.
     */
    private void applyItemState(SettingItem settingItem) {
        // Only called from onItemSelected after the camera has been checked as non-null and
        // remote, so both the camera and the cast hold there.
        RemoteCameraView remoteCameraView = (RemoteCameraView) settingItem.camera.getStatusPanel();
        CameraDevice camera = settingItem.camera;
        String videoFisheyeMode = camera.getVideoFisheyeMode();
        String photoFisheyeMode = camera.getPhotoFisheyeMode();
        int prefDisplayMode = Preferences.getInt("vr_display_mode", 0);
        // The camera's own fisheye mode wins whenever it has one for its current mode. The stored
        // display mode is then changed only by the worker, after the camera accepts the value.
        if (camera.isVideoMode() && videoFisheyeMode != null) {
            applyVideoFisheyeMode(camera, settingItem.fisheyeMode);
            hide();
        } else if (camera.isPhotoMode() && photoFisheyeMode != null) {
            applyPhotoFisheyeMode(camera, settingItem.fisheyeMode);
            hide();
        } else if (settingItem.displayMode == Preferences.DisplayMode.MODE_NORMAL) {
            applyProjection(camera, 1);
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_NORMAL.ordinal());
            FNFragmentManager.dispatchArray(new com.zenlavik.fnmulticam.prefs.SettingItem[0]);
            hide();
        } else if (settingItem.displayMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
            applyVrMode(camera, prefDisplayMode);
            FNFragmentManager.dispatchArray(new com.zenlavik.fnmulticam.prefs.SettingItem[0]);
            hide();
        } else if (settingItem.displayMode == Preferences.DisplayMode.MODE_HALF_DEWARP) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
            applyVrMode(camera, prefDisplayMode);
            FNFragmentManager.dispatchArray(new com.zenlavik.fnmulticam.prefs.SettingItem[0]);
            hide();
        }
    }

    /**
     * Same cast as the other view helpers; the int is the earlier stored display mode.
     */
    private void applyVrMode(CameraDevice cameraDevice, int i) {
        ((RemoteCameraView) cameraDevice.getStatusPanel()).applyVrMode(i);
    }

    /**
     * The ints are a direction and a display mode, passed through unchanged.
     */
    private void applyViewAngle(CameraDevice cameraDevice, int i, int i2) {
        ((RemoteCameraView) cameraDevice.getStatusPanel()).setViewAngle(i, i2);
    }

    /**
     * Mirrors applyVideoFisheyeMode for the photo_fisheye_mode setting, with the same value
     * mapping and success rule.
     */
    private void applyPhotoFisheyeMode(CameraDevice cameraDevice, final LiveFragment.FisheyeMode fisheyeMode) {
        final com.zenlavik.fnmulticam.prefs.SettingItem photoFisheyeSettingItem = cameraDevice.connection.settings.get("photo_fisheye_mode");
        final RemoteCameraView remoteCameraView = (RemoteCameraView) cameraDevice.getStatusPanel();
        final int prefSettingsMode = Preferences.getInt("vr_settings", 0);
        final int direction = Preferences.getInt("vr_direction", 0);
        // No request is sent and no state changes when the camera lacks the photo setting or
        // checkIdle(true) rejects it.
        if (photoFisheyeSettingItem != null && cameraDevice.checkIdle(true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String value;
                    if (fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_180) {
                        value = "normal";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_360) {
                        value = "360_all";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES) {
                        value = "single_fisheye";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_2IN1) {
                        value = "2in1";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_3IN1) {
                        value = "3in1";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_4IN1) {
                        value = "4in1";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR) {
                        value = "half_dewarp";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR_DUAL_CAM) {
                        value = "full_dewarp";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES_BALL) {
                        value = "fisheye_ball";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_180_FRONT) {
                        value = "180_front";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_180_BACK) {
                        value = "180_back";
                    } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_CAR) {
                        value = "car_mode";
                    } else {
                        value = null;
                    }
                    boolean hasSet = false;
                    if (value != null) {
                        // Example: choosing single fisheye with a status of "single_fisheye"
                        // counts as set without any request to the camera.
                        hasSet = photoFisheyeSettingItem.status.equals(value) || cameraDevice.setAppSetting(photoFisheyeSettingItem, value, true, true).success;
                    }
                    if (hasSet) {
                        // Here the orientation always uses the fixed HALF_DEWARP ordinal, not the
                        // stored display mode.
                        if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                            applyVrOrientation(cameraDevice, direction, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                            applyDewarpMode(remoteCameraView, prefSettingsMode);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_360_VR_DUAL_CAM) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                            applyVrOrientation(cameraDevice, direction, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                            applyDewarpMode(remoteCameraView, prefSettingsMode);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
                            applyProjection(cameraDevice, 1);
                            applyDewarpMode(remoteCameraView, PlayerBase.TYPE_NORMAL);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_FISHEYES_BALL) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_BALL.ordinal());
                            // The view angle here always gets the SINGLE_FISHEYES ordinal.
                            applyViewAngle(cameraDevice, direction, Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
                            applyDewarpMode(remoteCameraView, PlayerBase.TYPE_NORMAL);
                        } else if (fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_4IN1 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_3IN1 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_SEGMENTATION_2IN1 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_180 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_NORMAL_360 ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_180_BACK ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_180_FRONT ||
                                fisheyeMode == LiveFragment.FisheyeMode.MODE_CAR) {
                            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_NORMAL.ordinal());
                            applyProjection(cameraDevice, 0);
                            applyDewarpMode(remoteCameraView, PlayerBase.TYPE_NORMAL);
                        }
                        FNFragmentManager.dispatchArray(photoFisheyeSettingItem);
                    }
                }
            }).start();
        }
    }

    /**
     * Only remote cameras are handled, with the remote feature on. applyItemState runs first, and
     * then the item's VR settings mode or viewing position is applied. Each branch closes the
     * popup.
     */
    private void onItemSelected(SettingItem settingItem) {
        if (settingItem.camera != null && AppConfig.remoteEnabled && settingItem.camera.source == CameraSource.CAMERA_REMOTE) {
            RemoteCameraView remoteCameraView = (RemoteCameraView) settingItem.camera.getStatusPanel();
            CameraDevice camera = settingItem.camera;
            // Read from vr_fisheyes_mode, a key separate from vr_display_mode; it defaults to the
            // 360 VR view mode.
            int prefDisplayMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
            // Both fisheye modes are read before applyItemState. Its camera writes run on a worker
            // thread, so the checks below see the modes from before this tap.
            String videoFisheyeMode = camera.getVideoFisheyeMode();
            String photoFisheyeMode = camera.getPhotoFisheyeMode();
            applyItemState(settingItem);
            // The settings-mode ordinal is both stored and passed straight to setDewarpMode.
            if (settingItem.settingsMode == Preferences.SettingsMode.SETTINGS_VR) {
                Preferences.putInt("vr_settings", Preferences.SettingsMode.SETTINGS_VR.ordinal());
                remoteCameraView.setDewarpMode(Preferences.SettingsMode.SETTINGS_VR.ordinal());
                hide();
            } else if (settingItem.settingsMode == Preferences.SettingsMode.SETTINGS_NORMAL) {
                Preferences.putInt("vr_settings", Preferences.SettingsMode.SETTINGS_NORMAL.ordinal());
                remoteCameraView.setDewarpMode(Preferences.SettingsMode.SETTINGS_NORMAL.ordinal());
                hide();
            } else if (settingItem.settingsPosition == Preferences.SettingsPosition.SETTINGS_BOTTOM) {
                // The video and photo fisheye modes are compared with display-mode option names; the
                // non-null checks guard the equals calls on the same camera flag.
                if ((settingItem.camera.isVideoMode() && videoFisheyeMode != null) || (settingItem.camera.isPhotoMode() && photoFisheyeMode != null)) {
                    // Only half_dewarp and full_dewarp change the control mode. Any other fisheye
                    // mode makes no view call, but vr_direction is still stored below.
                    if (settingItem.camera.isVideoMode() && videoFisheyeMode.equals("half_dewarp")) {
                        remoteCameraView.setControlMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    } else if (settingItem.camera.isPhotoMode() && photoFisheyeMode.equals("half_dewarp")) {
                        remoteCameraView.setControlMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    } else if (settingItem.camera.isPhotoMode() && photoFisheyeMode.equals("full_dewarp")) {
                        remoteCameraView.setControlMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    } else if (settingItem.camera.isVideoMode() && videoFisheyeMode.equals("full_dewarp")) {
                        remoteCameraView.setControlMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    }
                } else if (prefDisplayMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                    remoteCameraView.setControlMode((Activity) getContext(), PlayerBase.VIEW_MODE_BALL, prefDisplayMode);
                } else if (prefDisplayMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                    remoteCameraView.setControlMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, prefDisplayMode);
                }
                // The position's ordinal is stored as vr_direction, the value the fisheye appliers
                // later pass as the direction.
                Preferences.putInt("vr_direction", Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal());
                hide();
            } else if (settingItem.settingsPosition == Preferences.SettingsPosition.SETTINGS_UPPER) {
                if ((settingItem.camera.isVideoMode() && videoFisheyeMode != null) || (settingItem.camera.isPhotoMode() && photoFisheyeMode != null)) {
                    if (settingItem.camera.isVideoMode() && videoFisheyeMode.equals("half_dewarp")) {
                        remoteCameraView.setViewMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    } else if (settingItem.camera.isPhotoMode() && photoFisheyeMode.equals("half_dewarp")) {
                        remoteCameraView.setViewMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    } else if (settingItem.camera.isVideoMode() && videoFisheyeMode.equals("full_dewarp")) {
                        remoteCameraView.setViewMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    } else if (settingItem.camera.isPhotoMode() && photoFisheyeMode.equals("full_dewarp")) {
                        remoteCameraView.setViewMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    }
                } else if (prefDisplayMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                    remoteCameraView.setViewMode((Activity) getContext(), PlayerBase.VIEW_MODE_BALL, prefDisplayMode);
                } else if (prefDisplayMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                    remoteCameraView.setViewMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, prefDisplayMode);
                }
                Preferences.putInt("vr_direction", Preferences.SettingsPosition.SETTINGS_UPPER.ordinal());
                hide();
            } else if (settingItem.settingsPosition == Preferences.SettingsPosition.SETTINGS_FRONT) {
                if ((settingItem.camera.isVideoMode() && videoFisheyeMode != null) || (settingItem.camera.isPhotoMode() && photoFisheyeMode != null)) {
                    if (settingItem.camera.isVideoMode() && videoFisheyeMode.equals("half_dewarp")) {
                        remoteCameraView.setTouchMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    } else if (settingItem.camera.isPhotoMode() && photoFisheyeMode.equals("half_dewarp")) {
                        remoteCameraView.setTouchMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    } else if (settingItem.camera.isVideoMode() && videoFisheyeMode.equals("full_dewarp")) {
                        remoteCameraView.setTouchMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    } else if (settingItem.camera.isPhotoMode() && photoFisheyeMode.equals("full_dewarp")) {
                        remoteCameraView.setTouchMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    }
                } else if (prefDisplayMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                    remoteCameraView.setTouchMode((Activity) getContext(), PlayerBase.VIEW_MODE_BALL, prefDisplayMode);
                } else if (prefDisplayMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                    remoteCameraView.setTouchMode((Activity) getContext(), PlayerBase.VIEW_MODE_360, prefDisplayMode);
                }
                Preferences.putInt("vr_direction", Preferences.SettingsPosition.SETTINGS_FRONT.ordinal());
                hide();
            }
        }
    }

    /**
     * Public and called by each constructor; calling it again would add a second grid to the
     * layout.
     */
    public void init() {
        setGravity(Gravity.CENTER);
        setOnTouchListener(this);
        setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        gridListView = new GridListView(getContext());
        // A fixed width of 930 pixels and a height of -1, which is MATCH_PARENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(930, -1);
        // These margins must match onConfigurationChanged, which sets them again on rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(0, 100, 0, 100);
        } else {
            params.setMargins(0, 300, 0, 300);
        }
        gridListView.setLayoutParams(params);
        gridListView.setDividerHeight(0);
        gridListView.setCacheColorHint(0);
        gridListView.setSelector(R.color.transparent);
        gridListView.setBackgroundResource(R.drawable.live_quicksetting_bg);
        // Four columns wide, with a side ratio of 1.2 set on the grid cells.
        gridListView.setNumColumns(4);
        gridListView.setSideRatio(1.2f);
        gridListView.setOnItemClickListener(itemClickListener);
        // The grid shares the layout's touch listener. onTouch returns false for it, so grid taps
        // still reach item clicks.
        gridListView.setOnTouchListener(this);
        addView(gridListView);
    }

    /**
     * Always replaces the items, installs a new adapter and shows the layout. One camera gets a
     * full menu. Any other count, including an empty list, gets fixed video and photo modes and
     * one other-settings entry.
     */
    public void update(ArrayList<CameraDevice> arrayList, CaptureMode captureMode) {
        CameraDevice firstCamera;
        CaptureMode captureMode2 = captureMode;
        items.clear();
        // A single camera gets items for its own modes and settings.
        if (arrayList.size() == 1) {
            firstCamera = arrayList.get(0);
            items.add(new SettingItem(getContext().getString(R.string.fn_title_mode)));
            int modeCount;
            // Plain video is offered only when the camera is available. modeCount counts plain
            // video and photo; extraModeCount counts timelapse, burst and self-timer.
            if (firstCamera.isAvailable()) {
                items.add(new SettingItem(R.drawable.live_btn_mode_video, getContext().getString(R.string.fn_title_video_mode), firstCamera, CaptureMode.MODE_VIDEO, captureMode2 == CaptureMode.MODE_VIDEO));
                modeCount = 1;
            } else {
                modeCount = 0;
            }
            int extraModeCount;
            if (firstCamera.isAvailable() && firstCamera.hasVideoTimelapse()) {
                items.add(new SettingItem(R.drawable.live_btn_mode_video_timelapse, getContext().getString(R.string.fn_title_camera_video_timelapse), firstCamera, CaptureMode.MODE_VIDEO_TIMELAPSE, captureMode2 == CaptureMode.MODE_VIDEO_TIMELAPSE));
                extraModeCount = 1;
            } else {
                extraModeCount = 0;
            }
            if (firstCamera.hasPhotoMode()) {
                items.add(new SettingItem(R.drawable.live_btn_mode_photo, getContext().getString(R.string.fn_title_photo_mode), firstCamera, CaptureMode.MODE_PHOTO, captureMode2 == CaptureMode.MODE_PHOTO));
                modeCount++;
            }
            if (firstCamera.hasPhotoMode() && firstCamera.hasPhotoTimelapse()) {
                items.add(new SettingItem(R.drawable.live_btn_mode_photo_timelapse, getContext().getString(R.string.fn_title_camera_photo_timelapse), firstCamera, CaptureMode.MODE_PHOTO_TIMELAPSE, captureMode2 == CaptureMode.MODE_PHOTO_TIMELAPSE));
                extraModeCount++;
            }
            if (firstCamera.hasPhotoMode() && firstCamera.hasCaptureMode()) {
                items.add(new SettingItem(R.drawable.live_btn_mode_photo_burst, getContext().getString(R.string.fn_title_burst_mode), firstCamera, CaptureMode.MODE_PHOTO_CAPTURE, captureMode2 == CaptureMode.MODE_PHOTO_CAPTURE));
                extraModeCount++;
            }
            if (firstCamera.hasPhotoMode() && firstCamera.hasSelfTimer()) {
                items.add(new SettingItem(R.drawable.live_btn_mode_photo_timer, getContext().getString(R.string.fn_title_camera_photo_selftimer), firstCamera, CaptureMode.MODE_PHOTO_SELFTIMER, captureMode2 == CaptureMode.MODE_PHOTO_SELFTIMER));
                extraModeCount++;
            }
            // No mode section when there is nothing to choose between
            if (modeCount < 2 && extraModeCount == 0) {
                // Example: an unavailable camera with photo mode only gives modeCount 1 and
                // extraModeCount 0, so the mode header goes too. Video plus photo gives 2 and
                // keeps the section.
                items.clear();
            }
            // Added after the clear above, so display modes stay even when the mode section is
            // dropped.
            addFisheyeOptions(firstCamera);
            items.add(new SettingItem(getContext().getString(R.string.fn_title_quick_setting)));
            // The quick settings section lists camera settings only for remote cameras; a phone
            // camera goes straight to the other-settings entry.
            if (firstCamera.source == CameraSource.CAMERA_REMOTE) {
                boolean videoMode = firstCamera.isVideoMode();
                boolean photoMode = firstCamera.isPhotoMode();
                if (videoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem settingItem = firstCamera.connection.settings.get("video_resolution");
                    if (settingItem != null && settingItem.options != null) {
                        items.add(new SettingItem(R.drawable.live_btn_setting_video_resolution, settingItem.getTitle(getContext()), firstCamera, settingItem));
                    }
                }
                if (videoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem videoCyclic = firstCamera.connection.settings.get("video_cyclic");
                    if (videoCyclic != null && videoCyclic.options != null) {
                        items.add(new SettingItem(R.drawable.live_btn_setting_video_cyclic, videoCyclic.getTitle(getContext()), firstCamera, videoCyclic));
                    }
                }
                // The HDR entry is left out when either HDR flag is set.
                if (!AppConfig.hdrHidden && !AppConfig.hdrDisabled && videoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem videoHdr = firstCamera.connection.settings.get("video_hdr");
                    if (videoHdr != null && videoHdr.options != null) {
                        items.add(new SettingItem(R.drawable.live_btn_setting_video_hdr, videoHdr.getTitle(getContext()), firstCamera, videoHdr));
                    }
                }
                if (photoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem photoResolution = firstCamera.connection.settings.get("photo_resolution");
                    if (photoResolution != null && photoResolution.options != null) {
                        items.add(new SettingItem(R.drawable.live_btn_setting_photo_resolution, photoResolution.getTitle(getContext()), firstCamera, photoResolution));
                    }
                }
                if (photoMode) {
                    com.zenlavik.fnmulticam.prefs.SettingItem photoBurst = firstCamera.connection.settings.get("photo_burst");
                    if (photoBurst != null && photoBurst.options != null) {
                        items.add(new SettingItem(R.drawable.live_btn_mode_photo_burst, photoBurst.getTitle(getContext()), firstCamera, photoBurst));
                    }
                }
                // The stitching mode is offered in any capture mode, but only when the camera
                // reports it with options.
                com.zenlavik.fnmulticam.prefs.SettingItem stitchingMode = firstCamera.connection.settings.get("stitching_mode");
                if (stitchingMode != null && stitchingMode.options != null) {
                    items.add(new SettingItem(R.drawable.live_btn_stitch_mode, stitchingMode.getTitle(getContext()), firstCamera, stitchingMode));
                }
                // The p2p switch needs the feature flag and a p2p_password setting on the camera,
                // as well as p2p_enable having options.
                if (AppConfig.p2pEnabled && firstCamera.connection.settings.get("p2p_password") != null) {
                    com.zenlavik.fnmulticam.prefs.SettingItem p2pEnable = firstCamera.connection.settings.get("p2p_enable");
                    if (p2pEnable != null && p2pEnable.options != null) {
                        items.add(new SettingItem(R.drawable.live_btn_p2p_mode, p2pEnable.getTitle(getContext()), firstCamera, p2pEnable));
                    }
                }
                if (AppConfig.mirrorEnabled) {
                    // The mirror entry edits an app-wide setting, not one of the camera's own
                    // settings.
                    items.add(new SettingItem(R.drawable.live_btn_mirror, getContext().getString(R.string.fn_title_camera_mirror), firstCamera, AppSettings.getInstance().settings.get("app_live_mirror")));
                }
            }
            // A null preference setting sends clicks on this entry to the settings-screen branch
            // for this camera.
            items.add(new SettingItem(R.drawable.live_btn_setting_others, getContext().getString(R.string.fn_title_other_setting), firstCamera, null));
        } else {
            // These mode items have no camera, so a tap only broadcasts the capture mode and
            // onItemSelected does nothing.
            items.add(new SettingItem(getContext().getString(R.string.fn_title_mode)));
            items.add(new SettingItem(R.drawable.live_btn_mode_video, getContext().getString(R.string.fn_title_video_mode), null, CaptureMode.MODE_VIDEO, captureMode2 == CaptureMode.MODE_VIDEO));
            items.add(new SettingItem(R.drawable.live_btn_mode_photo, getContext().getString(R.string.fn_title_photo_mode), null, CaptureMode.MODE_PHOTO, captureMode2 == CaptureMode.MODE_PHOTO));
            items.add(new SettingItem(getContext().getString(R.string.fn_title_quick_setting)));
            // The other-settings entry goes to the first remote camera, if any
            CameraDevice camera;
            // Stops at the first remote camera. If there is none, the camera stays null and the
            // entry opens the general settings.
            Iterator<CameraDevice> it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    camera = it.next();
                    if (camera.source == CameraSource.CAMERA_REMOTE) {
                        break;
                    }
                } else {
                    camera = null;
                    break;
                }
            }
            items.add(new SettingItem(R.drawable.live_btn_setting_others, getContext().getString(R.string.fn_title_other_setting), camera, null));
        }
        // A new adapter on every update, so the grid shows the rebuilt list at once.
        gridListView.setAdapter(new SettingGridAdapter((Activity) getContext(), items));
        setVisibility(View.VISIBLE);
    }

    /**
     * Dropping the adapter releases the item views while hidden.
     */
    public void hide() {
        // Called after every applied selection and on a tap outside the grid; it is harmless to
        // call again when already hidden.
        gridListView.setAdapter(null);
        setVisibility(View.GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Edits the grid's existing LayoutParams and sets them again so the new margins take
        // effect.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridListView.getLayoutParams();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(0, 100, 0, 100);
        } else {
            params.setMargins(0, 300, 0, 300);
        }
        gridListView.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches on the grid return false here so the list handles them as usual.
        if (view != this) {
            return false;
        }
        // Closing waits for the finger to lift, and returning true keeps touches from reaching
        // views below the popup.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }
}
