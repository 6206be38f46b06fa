/*
 * Holds one grid entry: either a header that carries only a title, or a selectable display-mode
 * tile tied to the FNVRImageView it will change. The constructor used fixes isHeader and
 * isSelectable, which the adapter and the click listener check to decide how to draw the entry and
 * whether a tap applies anything.
 */
package com.zenlavik.fnmulticam.vrimageview;

import com.zenlavik.fnmulticam.prefs.Preferences;

public class SettingItem {
    public int iconRes;
    public String label;
    public Preferences.DisplayMode displayMode;
    public Preferences.SettingsPosition direction;
    public Preferences.SettingsMode settingsType;
    public com.zenlavik.fnmulticam.prefs.SettingItem settingInfo;
    public boolean selected;
    public final boolean isHeader;
    public final boolean isSelectable;
    public String title;
    public FNVRImageView imageView;

    public SettingItem(int iconRes, String label, FNVRImageView imageView, Preferences.DisplayMode displayMode, boolean selected) {
        this.isHeader = false;
        this.isSelectable = true;
        this.iconRes = iconRes;
        this.label = label;
        this.displayMode = displayMode;
        this.selected = selected;
        this.imageView = imageView;
    }

    public SettingItem(String title) {
        this.isHeader = true;
        this.isSelectable = false;
        this.title = title;
    }
}
