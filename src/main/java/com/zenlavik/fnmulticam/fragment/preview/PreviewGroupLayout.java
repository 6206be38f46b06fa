/*
 * Places three children inside a relative layout: a video pager, a list, and a map container with
 * a scale button. It sizes them by hand for each mix of orientation, map mode (half, mini or
 * hidden) and the full-screen flag. Sizes come from the measured width and height, so updateLayout
 * runs again from onMeasure whenever the exact size changes, and also when the mode or the
 * full-screen flag changes. The map mode can be saved to preferences by ordinal, under two keys:
 * the latest mode, and the latest mode in which the map was visible. Clicking the scale button
 * only notifies the registered listener.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;

public class PreviewGroupLayout extends RelativeLayout {
    public interface GroupLayoutListener {
        void onGroupLayoutChanged(PreviewGroupLayout layout);
    }

    /**
     * Ordinals are stored in preferences, so reordering or inserting constants changes how saved
     * values are read back.
     */
    public enum MapViewMode {
        MAP_HALF, MAP_MINI, MAP_HIDE
    }

    private FNViewPager viewPager;
    private FNListView listView;

    private FrameLayout mapContainer;
    private MapView2 mapView;
    private ImageView scaleButton;

    /**
     * Last exact size seen by onMeasure; because both start at 0, the first exact measure always
     * triggers updateLayout.
     */
    private int lastWidth, lastHeight;

    /**
     * Starts as MAP_MINI, the same default the preference getters use when nothing is saved.
     */
    private MapViewMode mapViewMode = MapViewMode.MAP_MINI;

    private GroupLayoutListener groupListener;

    private boolean fullScreen = false;

    public PreviewGroupLayout(Context context) {
        this(context, null);
    }

    public PreviewGroupLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewGroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    /**
     * Rewrites each child's layout params from getMeasuredWidth and getMeasuredHeight, which are 0
     * before the first measure, so calls made that early give zero sizes until onMeasure runs it
     * again. The video strip height is width * 9 / 16 with integer truncation; for example, 1080
     * px wide gives 607.
     */
    private void updateLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mapViewMode == MapViewMode.MAP_HALF) {
                if (fullScreen) {
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    // The video keeps a 16:9 strip across the full width, the list is hidden, and
                    // the map fills everything below, using the video height as its top margin.
                    viewParams.height = getMeasuredWidth() * 9 / 16;
                    viewPager.setLayoutParams(viewParams);

                    listView.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                    // This map spans the full width, so the right alignment is removed here; every
                    // other visible-map branch adds it back.
                    mapParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mapParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    mapParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    mapParams.topMargin = viewParams.height;
                    mapContainer.setLayoutParams(mapParams);
                    mapContainer.setAlpha(1f);
                    mapContainer.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    // Video and map split the top strip in half: at 1080 wide each is 540 px wide
                    // and 607 px tall, and the list fills the space below with a 607 px top
                    // margin.
                    viewParams.width = getMeasuredWidth() / 2;
                    viewParams.height = getMeasuredWidth() * 9 / 16;
                    viewPager.setLayoutParams(viewParams);

                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    listParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    listParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    listParams.topMargin = viewParams.height;
                    listView.setLayoutParams(listParams);
                    listView.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                    mapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mapParams.width = getMeasuredWidth() / 2;
                    mapParams.height = viewParams.height;
                    mapParams.topMargin = 0;
                    mapContainer.setLayoutParams(mapParams);
                    mapContainer.setAlpha(1f);
                    mapContainer.setVisibility(View.VISIBLE);
                }
            } else if (mapViewMode == MapViewMode.MAP_MINI) {
                if (fullScreen) {
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(viewParams);

                    listView.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                    mapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // The mini map is two fifths of the width at 4:3, centred vertically on the
                    // whole view and half transparent over the full-size video. At 1080 x 1920 it
                    // is 432 x 324, with a top margin of 960 - 162 = 798.
                    mapParams.width = getMeasuredWidth() * 2 / 5;
                    mapParams.height = mapParams.width * 3 / 4;
                    mapParams.topMargin = (getMeasuredHeight() / 2) - (mapParams.height / 2);
                    mapContainer.setLayoutParams(mapParams);
                    mapContainer.setAlpha(0.5f);
                    mapContainer.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewParams.height = getMeasuredWidth() * 9 / 16;
                    viewPager.setLayoutParams(viewParams);

                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    listParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    listParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    listParams.topMargin = viewParams.height;
                    listView.setLayoutParams(listParams);
                    listView.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                    mapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // The same 432 x 324 mini map at 1080 wide, but centred on the 607 px video
                    // strip instead of the whole view: 303 - 162 gives a top margin of 141.
                    mapParams.width = getMeasuredWidth() * 2 / 5;
                    mapParams.height = mapParams.width * 3 / 4;
                    mapParams.topMargin = (viewParams.height / 2) - (mapParams.height / 2);
                    mapContainer.setLayoutParams(mapParams);
                    mapContainer.setAlpha(0.5f);
                    mapContainer.setVisibility(View.VISIBLE);
                }
            } else if (mapViewMode == MapViewMode.MAP_HIDE) {
                if (fullScreen) {
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(viewParams);

                    listView.setVisibility(View.GONE);
                } else {
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewParams.height = getMeasuredWidth() * 9 / 16;
                    viewPager.setLayoutParams(viewParams);

                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    listParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    listParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    listParams.topMargin = viewParams.height;
                    listView.setLayoutParams(listParams);
                    listView.setVisibility(View.VISIBLE);
                }
                // Applies to both portrait hidden cases, with or without full screen.
                mapContainer.setVisibility(View.GONE);
            }
        } else {
            // In landscape the full-screen flag is not consulted and the list is hidden in every
            // mode.
            if (mapViewMode == MapViewMode.MAP_HALF) {
                RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                // Video takes the left half and the map the right half, both at full height.
                viewParams.width = getMeasuredWidth() / 2;
                viewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                viewPager.setLayoutParams(viewParams);

                listView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                mapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mapParams.width = getMeasuredWidth() / 2;
                mapParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                mapParams.topMargin = 0;
                mapContainer.setLayoutParams(mapParams);
                mapContainer.setAlpha(1f);
                mapContainer.setVisibility(View.VISIBLE);
            } else if (mapViewMode == MapViewMode.MAP_MINI) {
                RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                viewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                viewPager.setLayoutParams(viewParams);

                listView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                mapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mapParams.width = getMeasuredWidth() * 2 / 5;
                mapParams.height = mapParams.width * 3 / 4;
                // Centred on the full measured height, the same way as the portrait full-screen
                // mini map.
                mapParams.topMargin = (getMeasuredHeight() / 2) - (mapParams.height / 2);
                mapContainer.setLayoutParams(mapParams);
                mapContainer.setAlpha(0.5f);
                mapContainer.setVisibility(View.VISIBLE);
            } else if (mapViewMode == MapViewMode.MAP_HIDE) {
                RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                viewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                viewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                viewPager.setLayoutParams(viewParams);

                listView.setVisibility(View.GONE);

                mapContainer.setVisibility(View.GONE);
            }
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The scale button changes no mode itself; any change has to come through
            // setMapViewMode or applyMapViewMode.
            if (groupListener != null)
                groupListener.onGroupLayoutChanged(PreviewGroupLayout.this);
        }
    };

    /**
     * Children are added in the order pager, list, map container, so the map draws over both. All
     * three start at MATCH_PARENT until updateLayout sizes them.
     */
    private void initViews(Context context) {
        viewPager = new FNViewPager(context);
        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(viewPager);

        listView = new FNListView(context);
        listView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(listView);

        mapContainer = new FrameLayout(getContext());
        mapContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        scaleButton = new ImageView(getContext());
        // A fixed 120 x 120 px button pinned to the bottom-right corner of the map container with
        // a 5 px margin.
        FrameLayout.LayoutParams scaleButtonLP = new FrameLayout.LayoutParams(120, 120);
        scaleButtonLP.gravity = Gravity.END | Gravity.BOTTOM;
        scaleButtonLP.setMargins(5, 5, 5, 5);
        scaleButton.setLayoutParams(scaleButtonLP);
        scaleButton.setImageResource(R.drawable.map_btn_scale);
        scaleButton.setOnClickListener(clickListener);
        mapContainer.addView(scaleButton);

        addView(mapContainer);
    }

    public void applyMapViewMode(MapViewMode mode, boolean save) {
        // Passing the current mode does nothing: no save and no relayout.
        if (mapViewMode != mode) {
            mapViewMode = mode;

            if (save) {
                // Every saved mode goes to the latest key, but hidden is kept out of the shown
                // key. For example, MINI then HIDE leaves latest = HIDE and shown = MINI.
                Preferences.putInt("preview_map_latest_mode", mode.ordinal());

                if (mode != MapViewMode.MAP_HIDE) {
                    Preferences.putInt("preview_map_latest_shown_mode", mode.ordinal());
                }
            }

            updateLayout();
        }
    }

    public MapViewMode getLatestMapViewMode() {
        // Reads the stored ordinal, defaulting to MAP_MINI; an ordinal outside the enum range
        // makes the array index throw.
        return MapViewMode.values()[Preferences.getInt("preview_map_latest_mode", MapViewMode.MAP_MINI.ordinal())];
    }

    public MapViewMode getLatestMapViewShownMode() {
        // Never yields MAP_HIDE unless an ordinal was written under this key elsewhere, since
        // applyMapViewMode skips hidden here.
        return MapViewMode.values()[Preferences.getInt("preview_map_latest_shown_mode", MapViewMode.MAP_MINI.ordinal())];
    }

    public FNListView getListView() {
        return listView;
    }

    public MapViewMode getMapViewMode() {
        return mapViewMode;
    }

    public FNViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only exact specs on both axes trigger updateLayout; with at-most or unspecified specs
        // the child params stay as they are.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;

                updateLayout();
                // The children were just measured with the old params, so after updateLayout
                // changes them they are measured again in the same pass. The size check limits
                // this second measure to real size changes.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void setFullScreen(boolean fullScreen) {
        // Setting the same flag again skips the relayout.
        if (this.fullScreen != fullScreen) {
            this.fullScreen = fullScreen;
            updateLayout();
        }
    }

    public void setMapView(MapView2 mapView) {
        if (this.mapView != null) {
            // The previous map view is removed so that only one sits in the container.
            mapContainer.removeView(this.mapView);
        }

        mapView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Index 0 places the map under the scale button, so the button stays on top; mapView must
        // not be null because its params are set without a check.
        mapContainer.addView(mapView, 0);
        this.mapView = mapView;
    }

    public void setMapViewMode(MapViewMode mode) {
        // Always saves the mode; use applyMapViewMode with false to change it without writing
        // preferences.
        applyMapViewMode(mode, true);
    }

    public void setOnGroupLayoutListener(GroupLayoutListener listener) {
        this.groupListener = listener;
    }
}
