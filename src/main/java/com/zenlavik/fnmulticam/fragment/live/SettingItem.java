/*
 * Holds one entry of the live settings grid: either a header carrying only a title, or an option
 * cell with an icon, a label, its camera and one target value. The constructor used fixes the
 * header and selectable flags. Each option constructor fills a single target field (display mode,
 * capture mode, preference setting or fisheye mode) and leaves the others null.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.Preferences;

public class SettingItem {
    public final boolean header;
    public final boolean selectable;
    public String title;

    public int iconRes;
    public String label;

    public CameraDevice camera;
    public CameraDevice.CaptureMode captureMode;
    public boolean selected;

    public Preferences.SettingsPosition settingsPosition;
    public Preferences.SettingsMode settingsMode;
    public com.zenlavik.fnmulticam.prefs.SettingItem prefSetting;

    public Preferences.DisplayMode displayMode;

    public LiveFragment.FisheyeMode fisheyeMode;

    /**
     * A header keeps its text in title, which the adapter reads for header rows.
     */
    public SettingItem(String title) {
        header = true;
        selectable = false;
        this.title = title;
    }

    public SettingItem(int iconRes, String title, CameraDevice camera, Preferences.DisplayMode mode, boolean selected) {
        header = false;
        selectable = true;
        this.iconRes = iconRes;
        // Option cells store the passed text in label and leave title null.
        this.label = title;
        this.camera = camera;
        this.displayMode = mode;
        this.selected = selected;
    }

    public SettingItem(int iconRes, String title, CameraDevice camera, CameraDevice.CaptureMode mode, boolean selected) {
        header = false;
        selectable = true;
        this.iconRes = iconRes;
        this.label = title;
        this.camera = camera;
        this.captureMode = mode;
        this.selected = selected;
    }

    /**
     * Preference entries are not selectable, so selected stays false and the adapter never draws
     * them as selected.
     */
    public SettingItem(int iconRes, String title, CameraDevice camera, com.zenlavik.fnmulticam.prefs.SettingItem prefSetting) {
        header = false;
        selectable = false;
        this.iconRes = iconRes;
        this.label = title;
        this.camera = camera;
        this.prefSetting = prefSetting;
    }

    public SettingItem(int iconRes, String title, CameraDevice camera, LiveFragment.FisheyeMode fisheyeMode, boolean selected) {
        header = false;
        selectable = true;
        this.iconRes = iconRes;
        this.label = title;
        this.camera = camera;
        this.fisheyeMode = fisheyeMode;
        this.selected = selected;
    }
}
