/*
 * Holds one cell of the player settings grid: either a header with only a title, or a selectable
 * display-mode entry tied to a player view and the mode it applies.
 */
package com.zenlavik.fnmulticam.player;

import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;

public class PlayerSettingItem {
    public final boolean isHeader;
    public final boolean isSelectable;
    public int iconResId;
    public String title;
    public String subtitle;
    public Preferences.DisplayMode mode;
    public boolean selected;
    public SettingItem settingInfo;
    public FNPlayerView playerView;

    /**
     * The label argument is stored in subtitle, the field SettingAdapter shows for non-header
     * cells, so title stays null here.
     */
    public PlayerSettingItem(int iconResId, String title, FNPlayerView playerView, Preferences.DisplayMode mode, boolean selected) {
        isHeader = false;
        isSelectable = true;
        this.iconResId = iconResId;
        this.subtitle = title;
        this.mode = mode;
        this.selected = selected;
        this.playerView = playerView;
    }

    public PlayerSettingItem(String title) {
        isHeader = true;
        isSelectable = false;
        this.title = title;
    }
}
