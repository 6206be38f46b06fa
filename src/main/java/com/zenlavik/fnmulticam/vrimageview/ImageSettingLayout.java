/*
 * Shows a dimmed full-screen overlay holding a four-column grid of display-mode choices for an
 * FNVRImageView, and applies the one the user taps. show() rebuilds the shared settingItems list,
 * marking the tile that matches the stored "vr_display_mode" preference, and hands that list to a
 * new SettingGridAdapter. The grid's click listener looks entries up by position in the same list,
 * so the list and the adapter must stay in step. A tapped tile saves its mode, switches the image
 * view between its plain bitmap and its VR rendering, and hides the overlay, as does lifting a
 * finger on the dimmed area outside the grid.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.GridListView;

import java.util.ArrayList;

public class ImageSettingLayout extends LinearLayout implements View.OnTouchListener {

    /**
     * Emptied and refilled on each show(), with the header at index 0, so a grid position maps
     * straight to an entry here.
     */
    private ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
    private GridListView settingList;

    public ImageSettingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageSettingLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Clearing first keeps repeated calls from piling up duplicate tiles. The cast throws
     * ClassCastException unless this view's context is an Activity, which the adapter requires.
     */
    public void show(FNVRImageView imageView) {
        settingItems.clear();
        loadItems(imageView);
        settingList.setAdapter(new SettingGridAdapter((Activity) getContext(), settingItems));
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Dropping the adapter detaches the grid from the list that the next show() will clear and
        // refill.
        settingList.setAdapter(null);
        setVisibility(GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Top and bottom margins are raw pixels, 100 in landscape and 300 in portrait, the same
        // values init() uses. Setting the params again is what makes the new margins take effect.
        LayoutParams params = (LayoutParams) settingList.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(0, 100, 0, 100);
        } else {
            params.setMargins(0, 300, 0, 300);
        }
        settingList.setLayoutParams(params);
    }

    /**
     * Called by every constructor; a second call would add a second grid to this layout.
     */
    public void init() {
        setGravity(Gravity.CENTER);
        setOnTouchListener(this);

        setBackgroundResource(android.R.drawable.screen_background_dark_transparent);

        settingList = new GridListView(getContext());
        // The grid is a fixed 930 pixels wide and fills the height left over after the margins.
        LayoutParams params = new LayoutParams(930, ViewGroup.LayoutParams.MATCH_PARENT);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(0, 100, 0, 100);
        } else {
            params.setMargins(0, 300, 0, 300);
        }
        settingList.setLayoutParams(params);

        settingList.setDividerHeight(0);
        settingList.setCacheColorHint(0);
        settingList.setSelector(R.color.transparent);
        settingList.setBackgroundResource(R.drawable.live_quicksetting_bg);
        settingList.setNumColumns(4);
        settingList.setSideRatio(1.2f);
        settingList.setOnItemClickListener(itemClickListener);
        // This view also listens on the grid, but onTouch returns false for the grid, so scrolling
        // and item clicks still work there.
        settingList.setOnTouchListener(this);

        addView(settingList);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == this) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
        } else {
            return false;
        }
        return true;
    }

    private void loadItems(FNVRImageView imageView) {
        addDisplayModeItems(imageView);
    }

    private void addDisplayModeItems(FNVRImageView imageView) {
        // The stored value is a DisplayMode ordinal, and each tile below is marked selected when
        // its ordinal matches. For example, if MODE_FULL_DEWARP's ordinal was saved, only the 720
        // tile is drawn selected.
        int vrMode = Preferences.getInt("vr_display_mode", 0);
        // The header goes first. The adapter disables it, and the click listener skips it because
        // it is not selectable.
        settingItems.add(new SettingItem(getContext().getString(R.string.fn_title_display_mode)));

        // When fisheye is off, the later tiles move up by one position, which is fine because
        // clicks read from this same list.
        if (AppConfig.fisheyeSupported){
            settingItems.add(new SettingItem(R.drawable.display_btn_mode_fisheyes, getContext().getString(R.string.fn_title_display_mode_fisheyes), imageView, Preferences.DisplayMode.MODE_SINGLE_FISHEYES, (vrMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal())));
        }


        settingItems.add(new SettingItem(R.drawable.display_btn_mode_normal, getContext().getString(R.string.fn_title_display_mode_normal), imageView, Preferences.DisplayMode.MODE_NORMAL, (vrMode == Preferences.DisplayMode.MODE_NORMAL.ordinal())));
        settingItems.add(new SettingItem(R.drawable.display_btn_mode_720, getContext().getString(R.string.fn_title_display_mode_720), imageView, Preferences.DisplayMode.MODE_FULL_DEWARP, (vrMode == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal())));
    }


    /**
     * position indexes settingItems directly. This holds because the adapter was built from this
     * exact list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingItem settingInfo = settingItems.get(position);
            if (settingInfo.isSelectable) {
                Logger.log("PlayerSettingLayout", "onPopupItemClick: position: " + position);
                applySetting(settingInfo);
            } else {
                Logger.log("PlayerSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + settingInfo.settingInfo);
            }
        }
    };

    /**
     * applyDisplayMode runs first, then settingsType and direction pick any further step. For the
     * direction cases, the vr_fisheyes_mode value chooses the index passed to the view: 3 for
     * MODE_BALL, 1 for MODE_360_VR, and no view call for any other mode, though the direction is
     * still stored.
     */
    private void applySetting(SettingItem item) {
        FNVRImageView SCIV = item.imageView;
        // When nothing is stored yet, the default is MODE_360_VR, so the direction cases would
        // pass index 1.
        int imageViewMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());

        applyDisplayMode(item);

        if (item.settingsType == Preferences.SettingsMode.SETTINGS_VR) {
            SCIV.setDisplayModeByIndex(1);
            Preferences.putInt("vr_settings", Preferences.SettingsMode.SETTINGS_VR.ordinal());
            ImageSettingLayout.this.hide();
        }else if (item.settingsType == Preferences.SettingsMode.SETTINGS_NORMAL){
            SCIV.setDisplayModeByIndex(0);
            Preferences.putInt("vr_settings",Preferences.SettingsMode.SETTINGS_NORMAL.ordinal());
            ImageSettingLayout.this.hide();
        }else if (item.direction == Preferences.SettingsPosition.SETTINGS_BOTTOM) {
            if (imageViewMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                SCIV.setControlByIndex(3, false);
            }else if (imageViewMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                SCIV.setControlByIndex(1, false);
            }
            Preferences.putInt("vr_direction", Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal());
            ImageSettingLayout.this.hide();
        }else if (item.direction == Preferences.SettingsPosition.SETTINGS_UPPER) {
            if (imageViewMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                SCIV.setDisplayByIndex(3, false);
            }else if (imageViewMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                SCIV.setDisplayByIndex(1, false);
            }
            Preferences.putInt("vr_direction", Preferences.SettingsPosition.SETTINGS_UPPER.ordinal());
            ImageSettingLayout.this.hide();
        }else if (item.direction == Preferences.SettingsPosition.SETTINGS_FRONT) {
            if (imageViewMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                SCIV.setProjectionByIndex(3, false);
            }else if (imageViewMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                SCIV.setProjectionByIndex(1, false);
            }
            Preferences.putInt("vr_direction", Preferences.SettingsPosition.SETTINGS_FRONT.ordinal());
            ImageSettingLayout.this.hide();

        }

    }

    /**
     * Each branch saves the mode's ordinal before touching the view, so show() can mark the right
     * tile next time. MODE_NORMAL restores the plain bitmap, while the half-dewarp, full-dewarp
     * and single-fisheye modes all go through applyVrSettings. A null displayMode matches no
     * branch and leaves everything unchanged.
     */
    private void applyDisplayMode(SettingItem item) {
        if (item.displayMode == Preferences.DisplayMode.MODE_NORMAL){
            Preferences.putInt("vr_display_mode",Preferences.DisplayMode.MODE_NORMAL.ordinal());
            restoreView(item);
            ImageSettingLayout.this.hide();
        }
        else if (item.displayMode == Preferences.DisplayMode.MODE_HALF_DEWARP) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
            applyFisheyeView(item);
            ImageSettingLayout.this.hide();
        }
        else if (item.displayMode == Preferences.DisplayMode.MODE_FULL_DEWARP) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
            applyFisheyeView(item);
            ImageSettingLayout.this.hide();
        }
        else if (item.displayMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
            applyFisheyeView(item);
            ImageSettingLayout.this.hide();
        }
    }

    private void restoreView(SettingItem item) {
        FNVRImageView imageView = item.imageView;
        // the stored value is read but not used
        Preferences.getInt("vr_settings", 0);
        imageView.showPlainBitmap();
    }

    private void applyFisheyeView(SettingItem item){
        FNVRImageView imageView = item.imageView;
        imageView.applyVrSettings();
    }
}
