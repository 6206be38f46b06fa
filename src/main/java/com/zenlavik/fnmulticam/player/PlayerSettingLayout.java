/*
 * Shows a dimmed overlay with a four-column grid of display-mode choices for an FNPlayerView. show
 * rebuilds the items from the stored "vr_display_mode" preference, marks the stored mode as
 * selected and attaches a fresh SettingAdapter. Tapping a selectable cell saves that mode, asks
 * the player view to apply it and hides the overlay. hide detaches the adapter, so show must run
 * again before the grid has content. Background taps also close it, and the grid margins follow
 * orientation.
 */
package com.zenlavik.fnmulticam.player;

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

public class PlayerSettingLayout extends LinearLayout implements View.OnTouchListener {
    private GridListView settingsList;
    private ArrayList<PlayerSettingItem> settingItems = new ArrayList<>();

    /**
     * position indexes settingItems directly, which holds because the adapter was built on that
     * same list; header cells are not selectable and are only logged.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlayerSettingItem settingItem = settingItems.get(position);
            if (settingItem.isSelectable) {
                Logger.log("PlayerSettingLayout", "onPopupItemClick: position: " + position);
                applyDisplayMode(settingItem);
            } else {
                Logger.log("PlayerSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + settingItem.settingInfo);
            }
        }
    };

    /**
     * Each handled mode first stores its ordinal under "vr_display_mode", which the next show
     * reads to preselect the cell, then updates the player view and closes the panel. Normal mode
     * goes through applyVrSettings with 1, while the dewarp and single-fisheye modes call
     * applyDisplaySettings. A mode that matches no branch changes nothing and leaves the panel
     * open.
     */
    private void applyDisplayMode(PlayerSettingItem settingItem) {
        if (settingItem.mode == Preferences.DisplayMode.MODE_NORMAL) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_NORMAL.ordinal());
            applyViewMode(settingItem, 1);
            hide();
        } else if (settingItem.mode == Preferences.DisplayMode.MODE_HALF_DEWARP) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
            applyFullView(settingItem);
            hide();
        } else if (settingItem.mode == Preferences.DisplayMode.MODE_FULL_DEWARP) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
            applyFullView(settingItem);
            hide();
        } else if (settingItem.mode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES) {
            Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
            applyFullView(settingItem);
            hide();
        }
    }

    private void applyViewMode(PlayerSettingItem settingItem, int mode) {
        settingItem.playerView.applyVrSettings(mode);
    }

    private void populateItems(FNPlayerView playerView) {
        buildDisplayModeItems(playerView);
    }

    private void applyFullView(PlayerSettingItem settingItem) {
        settingItem.playerView.applyDisplaySettings();
    }

    /**
     * Insertion order defines grid positions: the header is always first, then the single-fisheye
     * cell only when AppConfig.singleFisheyeEnabled, then normal and full-dewarp. With the flag
     * on, the normal cell sits at position 2; with it off, it moves to 1. A cell is selected when
     * its ordinal equals the stored value, which defaults to 0 when nothing is stored.
     */
    private void buildDisplayModeItems(FNPlayerView playerView) {
        int defaultMode = Preferences.getInt("vr_display_mode", 0);
        settingItems.add(new PlayerSettingItem(getContext().getString(R.string.fn_title_display_mode)));
        if (AppConfig.singleFisheyeEnabled) {
            settingItems.add(new PlayerSettingItem(R.drawable.display_btn_mode_fisheyes, getContext().getString(R.string.fn_title_display_mode_fisheyes), playerView, Preferences.DisplayMode.MODE_SINGLE_FISHEYES, defaultMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal()));
        }
        settingItems.add(new PlayerSettingItem(R.drawable.display_btn_mode_normal, getContext().getString(R.string.fn_title_display_mode_normal), playerView, Preferences.DisplayMode.MODE_NORMAL, defaultMode == Preferences.DisplayMode.MODE_NORMAL.ordinal()));
        settingItems.add(new PlayerSettingItem(R.drawable.display_btn_mode_720, getContext().getString(R.string.fn_title_display_mode_720), playerView, Preferences.DisplayMode.MODE_FULL_DEWARP, defaultMode == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal()));
    }

    public PlayerSettingLayout(Context context) {
        super(context);
        setup();
    }

    public PlayerSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PlayerSettingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public void setup() {
        this.setGravity(Gravity.CENTER);
        setOnTouchListener(this);
        setBackgroundResource(android.R.drawable.screen_background_dark_transparent);

        settingsList = new GridListView(getContext());
        // The grid is 930 pixels wide and fills the height. Its top and bottom margins are 100 in
        // landscape and 300 in portrait, and onConfigurationChanged reapplies the same pair when
        // the orientation changes.
        LinearLayout.LayoutParams param = new LayoutParams(930, ViewGroup.LayoutParams.MATCH_PARENT);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            param.setMargins(0, 100, 0, 100);
        } else {
            param.setMargins(0, 300, 0, 300);
        }
        settingsList.setLayoutParams(param);
        settingsList.setDividerHeight(0);
        settingsList.setCacheColorHint(0);
        settingsList.setSelector(R.color.transparent);
        settingsList.setBackgroundResource(R.drawable.live_quicksetting_bg);
        settingsList.setNumColumns(4);
        settingsList.setSideRatio(1.2F);
        settingsList.setOnItemClickListener(itemClickListener);
        // The layout listens to touches on both itself and the grid; onTouch tells them apart by
        // its view argument.
        settingsList.setOnTouchListener(this);

        addView(settingsList);
    }

    /**
     * Clearing first keeps repeated show calls from stacking duplicate cells. The adapter needs an
     * Activity, so this layout must be created with an Activity context or the cast throws
     * ClassCastException.
     */
    public void show(FNPlayerView playerView) {
        settingItems.clear();
        populateItems(playerView);
        settingsList.setAdapter(new SettingAdapter((Activity) getContext(), settingItems));
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Detaching the adapter empties the grid until the next show builds a new one.
        settingsList.setAdapter(null);
        setVisibility(View.GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutParams param = (LayoutParams) settingsList.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            param.setMargins(0, 100, 0, 100);
        } else {
            param.setMargins(0, 300, 0, 300);
        }
        settingsList.setLayoutParams(param);
    }

    // A tap on the dimmed background outside the grid closes the panel.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = true;
        if (v == this) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    hide();
                    break;
            }
        } else {
            // Returning false for the grid leaves its own touch handling, including item clicks,
            // to run as usual.
            result = false;
        }
        return result;
    }
}
