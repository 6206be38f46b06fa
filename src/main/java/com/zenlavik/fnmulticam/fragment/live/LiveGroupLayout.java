/*
 * Tiles up to four camera views and a map panel inside a RelativeLayout, giving each child
 * explicit sizes and margins computed from the layout's own width and height, the screen
 * orientation and the current map mode. The map container is built once in the constructors
 * together with its mode, clear and follow buttons. It stays the last child, so it draws over the
 * cameras, and camera views are inserted before it. The grid is recomputed after every add,
 * remove, mode change or size change. Callers register a camera click listener, which is told the
 * child index, and a map-mode listener, which makes the three map buttons visible and receives
 * their taps. The follow button cycles through three states kept in its tag, and dragging the map
 * drops it into the state that stops following.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.map.widget.gaode.MapViewListener;

import java.util.ArrayList;

public class LiveGroupLayout
extends RelativeLayout {
    /**
     * Held so that addCameraViewAt can rebind handlers on newly inserted views; the anonymous
     * handlers read this field at click time rather than capturing the listener.
     */
    private CameraViewClickListener cameraViewClickListener;
    /**
     * Receives the map button taps and the dashboard visibility calls; it stays null until
     * setOnMapModeClickListener is given a non-null listener.
     */
    private MapModeClickListener mapModeListener;
    /**
     * Holds the map view at index 0 with the three buttons above it, and is tagged "tag_map" so
     * every child loop can tell it apart from camera views.
     */
    private FrameLayout mapContainer;
    /**
     * The map currently in the container, or null; setMapView swaps it, and the follow logic
     * checks it for null before use.
     */
    private MapView2 mapView;
    private ImageView mapModeButton;
    private ImageView clearMapButton;
    private ImageView followButton;
    /**
     * The last measured size seen by onMeasure; a relayout is scheduled only when the new
     * measurement differs from these values.
     */
    private int lastMeasuredWidth = 0;
    private int lastMeasuredHeight = 0;
    /**
     * Location-type codes passed to mapView.setMyLocationType by the follow button cycle and by
     * the drag handler: none is 0, default is 1 and follow is 2.
     */
    private int locationNone = 0;
    private int locationDefault = 1;
    private int locationFollow = 2;

    /**
     * Collects the StatusContainerView children in child order, which skips the map container,
     * into a fresh list on every call, so changing the list does not move any views.
     */
    public ArrayList<StatusContainerView> getCameraViewList() {
        ArrayList<StatusContainerView> arrayList = new ArrayList<StatusContainerView>();
        for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
            View view = this.getChildAt(childIndex);
            if (!(view instanceof StatusContainerView)) continue;
            arrayList.add((StatusContainerView)view);
        }
        return arrayList;
    }

    public MapViewMode getMapViewMode() {
        return this.mapViewMode;
    }

    /**
     * Each constructor calls initViews after super, so the map container is the only child before
     * any camera is added; the field initializers for mapViewMode and mapViewListener have already
     * run by then.
     */
    public LiveGroupLayout(Context context) {
        super(context);
        this.initViews();
    }

    public LiveGroupLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initViews();
    }

    public LiveGroupLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initViews();
    }

    /**
     * Inserts at getChildCount() - 1, which is just before the map container, so the map remains
     * the last child and keeps drawing on top.
     */
    public void addCameraView(StatusContainerView statusContainerView) {
        this.addCameraViewAt(this.getChildCount() - 1, statusContainerView);
    }

    public void addCameraViewAt(int index, StatusContainerView statusContainerView) {
        // The child count minus one is the number of cameras, because the map container is always
        // present; once four cameras exist the view is ignored without notice, which keeps the
        // layout branches below limited to counts 1 through 4.
        if (this.getChildCount() - 1 > 3) {
            return;
        }
        // Clamping the index to the map container's position stops a large index from placing a
        // camera after the map, where it would draw over it and shift the child indices.
        if (index > this.getChildCount() - 1) {
            index = this.getChildCount() - 1;
        }
        this.addView(statusContainerView, index);
        // An insertion shifts the positions of later children, so every camera's click handler is
        // rebuilt with its current child index. With the map last, the child index equals the
        // camera's position, for example 0 to 2 with three cameras.
        if (this.cameraViewClickListener != null) {
            for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
                View view = this.getChildAt(childIndex);
                Object tag = view.getTag();
                if (tag != null && tag.equals("tag_map")) continue;
                // The index is captured per view at bind time, so any later insertion has to
                // rebind, which this loop does.
                final int viewIndex = childIndex;
                view.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View clickedView) {
                        LiveGroupLayout.this.cameraViewClickListener.onCameraViewClick(clickedView, viewIndex);
                    }
                });
            }
        }
        this.updateLayout();
    }

    /**
     * Detaches the previous map from the container before attaching the new one. It always
     * finishes by reapplying the mode, which runs updateLayout.
     */
    public void setMapView(MapView2 mapView, MapViewMode mapViewMode) {
        if (this.mapView != null) {
            this.mapContainer.removeView(this.mapView);
        }
        this.mapView = mapView;
        if (this.mapView != null) {
            // The map is inserted at index 0 of the container so the mode, clear and follow
            // buttons added in initViews are drawn above it; a null map leaves it empty.
            this.mapContainer.addView(mapView, 0);
            // Attaching mapViewListener matches the follow button's initial state, in which drags
            // are reported so the button can switch out of following.
            this.mapView.setOnMapViewListener(this.mapViewListener);
        }
        this.setMapViewMode(mapViewMode);
    }

    /**
     * updateLayout recomputes the grid for the cameras that remain, so removing one of three turns
     * the layout into the two-camera arrangement.
     */
    public void removeCameraView(StatusContainerView statusContainerView) {
        this.removeView(statusContainerView);
        this.updateLayout();
    }

    /**
     * Unboxes the Integer tag; the follow button's tag is set to a drawable id in initViews and at
     * every state change, so it is always an Integer here.
     */
    private int getButtonTag(ImageView imageView) {
        return (Integer)imageView.getTag();
    }

    /**
     * Builds the map container and its three buttons and adds the container as a child. Every
     * button starts GONE and becomes visible only when a map-mode listener is registered.
     */
    private void initViews() {
        this.mapContainer = new FrameLayout(this.getContext());
        this.mapModeButton = new ImageView(this.getContext());
        // Buttons are 120 x 120 px. The mode button is at END; clear and follow are at
        // START, with clear 140 px from the top so it sits below the 120 px follow
        // button plus its margin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(120, 120);
        layoutParams.gravity = Gravity.END;
        layoutParams.setMargins(5, 5, 5, 5);
        this.mapModeButton.setLayoutParams(layoutParams);
        this.mapModeButton.setImageResource(R.drawable.map_btn_scale);
        this.mapModeButton.setVisibility(View.GONE);
        this.mapContainer.addView(this.mapModeButton);
        this.clearMapButton = new ImageView(this.getContext());
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(120, 120);
        layoutParams2.gravity = Gravity.START;
        layoutParams2.setMargins(5, 140, 5, 5);
        this.clearMapButton.setLayoutParams(layoutParams2);
        this.clearMapButton.setImageResource(R.drawable.map_but_clear);
        this.clearMapButton.setVisibility(View.GONE);
        this.mapContainer.addView(this.clearMapButton);
        this.followButton = new ImageView(this.getContext());
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(120, 120);
        layoutParams3.gravity = Gravity.START;
        layoutParams3.setMargins(5, 5, 5, 5);
        this.followButton.setLayoutParams(layoutParams3);
        this.followButton.setImageResource(R.drawable.map_btn_follow_s1);
        // The tag mirrors the image resource because an ImageView cannot report which resource it
        // shows; the follow click handler reads this tag to choose the next state.
        this.followButton.setTag(R.drawable.map_btn_follow_s1);
        this.followButton.setVisibility(View.GONE);
        this.followButton.setTag(R.drawable.map_btn_follow_s1);
        this.mapContainer.addView(this.followButton);
        // This tag is the marker every child loop checks for, so camera views must not carry the
        // tag "tag_map".
        this.mapContainer.setTag("tag_map");
        // Added without layout params, so RelativeLayout supplies RelativeLayout.LayoutParams,
        // which the casts in updateLayout rely on.
        this.addView(this.mapContainer);
    }

    // Places the map container and arranges up to four camera views by orientation and map mode.
    private void updateLayout() {
        int cameraCount;
        int cameraIndex;
        RelativeLayout.LayoutParams layoutParams;
        // The value 1 is Configuration.ORIENTATION_PORTRAIT; any other orientation takes the
        // landscape branches. Sizes come from getWidth and getHeight, which are 0 before the first
        // layout pass, and onMeasure schedules a rerun once the real size is known.
        if (this.getResources().getConfiguration().orientation == 1) {
            // In portrait with the dashboard enabled, this calls mapModeListener, so that listener
            // is expected to be registered before the first portrait layout.
            if (AppConfig.dashboardEnabled) {
                this.setLocationAndSpeedDashboardVisibility(this.mapViewMode);
            }
            if (this.mapViewMode == MapViewMode.MAP_HALF) {
                layoutParams = (RelativeLayout.LayoutParams)this.mapContainer.getLayoutParams();
                // Clearing the rules left by MAP_MINI before adding this one keeps stale
                // alignments from pinning the container.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The map takes the bottom half, and the cameras share the top half through top
                // and left margins measured from the top-left corner.
                layoutParams.height = this.getHeight() / 2;
                this.mapContainer.setLayoutParams(layoutParams);
                this.mapContainer.setAlpha(1.0f);
                this.mapContainer.setVisibility(View.VISIBLE);
                cameraIndex = 0;
                // Subtracting one excludes the map container from the camera count. A count of
                // zero leaves the loop with nothing to do, and a count above four matches no
                // branch and leaves the params untouched.
                cameraCount = this.getChildCount() - 1;
                for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
                    View view = this.getChildAt(childIndex);
                    Object tag = view.getTag();
                    if (tag != null && tag.equals("tag_map")) continue;
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)view.getLayoutParams();
                    // Example for a 900 x 1600 portrait layout: one camera fills the top half at
                    // 900 x 800.
                    if (cameraCount == 1) {
                        layoutParams2.topMargin = 0;
                        layoutParams2.leftMargin = 0;
                        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams2.height = this.getHeight() / 2;
                    } else if (cameraCount == 2) {
                        if (cameraIndex == 0) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = this.getHeight() / 4;
                        } else if (cameraIndex == 1) {
                            layoutParams2.topMargin = this.getHeight() / 4;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = this.getHeight() / 4;
                        }
                    } else if (cameraCount == 3) {
                        if (cameraIndex == 0) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = this.getHeight() / 4;
                        } else if (cameraIndex == 1) {
                            layoutParams2.topMargin = this.getHeight() / 4;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 4;
                        } else if (cameraIndex == 2) {
                            layoutParams2.topMargin = this.getHeight() / 4;
                            layoutParams2.leftMargin = this.getWidth() / 2;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 4;
                        }
                    } else if (cameraCount == 4) {
                        if (cameraIndex == 0) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 4;
                        } else if (cameraIndex == 1) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = this.getWidth() / 2;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 4;
                        } else if (cameraIndex == 2) {
                            layoutParams2.topMargin = this.getHeight() / 4;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 4;
                        } else if (cameraIndex == 3) {
                            layoutParams2.topMargin = this.getHeight() / 4;
                            layoutParams2.leftMargin = this.getWidth() / 2;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 4;
                        }
                    }
                    view.setLayoutParams(layoutParams2);
                    ++cameraIndex;
                }
            } else {
                // Outside MAP_HALF the cameras fill the whole layout; in MAP_FULL the map
                // container covers them because it is drawn last.
                if (this.mapViewMode == MapViewMode.MAP_HIDE) {
                    this.mapContainer.setVisibility(View.GONE);
                } else if (this.mapViewMode == MapViewMode.MAP_FULL) {
                    layoutParams = (RelativeLayout.LayoutParams)this.mapContainer.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    this.mapContainer.setLayoutParams(layoutParams);
                    this.mapContainer.setAlpha(1.0f);
                    this.mapContainer.setVisibility(View.VISIBLE);
                } else if (this.mapViewMode == MapViewMode.MAP_MINI) {
                    // Dropping ALIGN_PARENT_BOTTOM left by MAP_HALF lets CENTER_VERTICAL place the
                    // mini map at mid-height on the right edge.
                    layoutParams = (RelativeLayout.LayoutParams)this.mapContainer.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    // The mini map is two thirds of the width with a 4:3 aspect, for example 600 x
                    // 450 when the width is 900, and it is drawn half transparent over the
                    // cameras.
                    layoutParams.width = this.getWidth() * 2 / 3;
                    layoutParams.height = layoutParams.width * 3 / 4;
                    this.mapContainer.setLayoutParams(layoutParams);
                    this.mapContainer.setAlpha(0.5f);
                    this.mapContainer.setVisibility(View.VISIBLE);
                }
                cameraIndex = 0;
                cameraCount = this.getChildCount() - 1;
                for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
                    View view = this.getChildAt(childIndex);
                    Object tag = view.getTag();
                    if (tag != null && tag.equals("tag_map")) continue;
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)view.getLayoutParams();
                    // The camera grid fills the full layout: one camera fills everything, two are
                    // stacked in halves, three are one full-width top half over two bottom
                    // quarters, and four form a 2 x 2 grid.
                    if (cameraCount == 1) {
                        layoutParams2.topMargin = 0;
                        layoutParams2.leftMargin = 0;
                        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (cameraCount == 2) {
                        if (cameraIndex == 0) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = this.getHeight() / 2;
                        } else if (cameraIndex == 1) {
                            layoutParams2.topMargin = this.getHeight() / 2;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = this.getHeight() / 2;
                        }
                    } else if (cameraCount == 3) {
                        if (cameraIndex == 0) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = this.getHeight() / 2;
                        } else if (cameraIndex == 1) {
                            layoutParams2.topMargin = this.getHeight() / 2;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 2;
                        } else if (cameraIndex == 2) {
                            layoutParams2.topMargin = this.getHeight() / 2;
                            layoutParams2.leftMargin = this.getWidth() / 2;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 2;
                        }
                    } else if (cameraCount == 4) {
                        if (cameraIndex == 0) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 2;
                        } else if (cameraIndex == 1) {
                            layoutParams2.topMargin = 0;
                            layoutParams2.leftMargin = this.getWidth() / 2;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 2;
                        } else if (cameraIndex == 2) {
                            layoutParams2.topMargin = this.getHeight() / 2;
                            layoutParams2.leftMargin = 0;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 2;
                        } else if (cameraIndex == 3) {
                            layoutParams2.topMargin = this.getHeight() / 2;
                            layoutParams2.leftMargin = this.getWidth() / 2;
                            layoutParams2.width = this.getWidth() / 2;
                            layoutParams2.height = this.getHeight() / 2;
                        }
                    }
                    view.setLayoutParams(layoutParams2);
                    ++cameraIndex;
                }
            }
        } else if (this.mapViewMode == MapViewMode.MAP_HALF) {
            // In landscape the half-screen map moves to the right edge at full height, so the
            // portrait bottom and centering rules are cleared first.
            layoutParams = (RelativeLayout.LayoutParams)this.mapContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.width = this.getWidth() / 2;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.mapContainer.setLayoutParams(layoutParams);
            this.mapContainer.setAlpha(1.0f);
            this.mapContainer.setVisibility(View.VISIBLE);
            cameraIndex = 0;
            cameraCount = this.getChildCount() - 1;
            // The cameras share the left half. For a 1600 x 900 layout, a single camera is 800 x
            // 900 and two cameras are stacked at 800 x 450 each.
            for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
                View view = this.getChildAt(childIndex);
                Object tag = view.getTag();
                if (tag != null && tag.equals("tag_map")) continue;
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams)view.getLayoutParams();
                if (cameraCount == 1) {
                    layoutParams3.topMargin = 0;
                    layoutParams3.leftMargin = 0;
                    layoutParams3.width = this.getWidth() / 2;
                    layoutParams3.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (cameraCount == 2) {
                    if (cameraIndex == 0) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 1) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    }
                } else if (cameraCount == 3) {
                    if (cameraIndex == 0) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 1) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 4;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 2) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = this.getWidth() / 4;
                        layoutParams3.width = this.getWidth() / 4;
                        layoutParams3.height = this.getHeight() / 2;
                    }
                } else if (cameraCount == 4) {
                    if (cameraIndex == 0) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 4;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 1) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = this.getWidth() / 4;
                        layoutParams3.width = this.getWidth() / 4;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 2) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 4;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 3) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = this.getWidth() / 4;
                        layoutParams3.width = this.getWidth() / 4;
                        layoutParams3.height = this.getHeight() / 2;
                    }
                }
                view.setLayoutParams(layoutParams3);
                ++cameraIndex;
            }
        } else {
            if (this.mapViewMode == MapViewMode.MAP_HIDE) {
                this.mapContainer.setVisibility(View.GONE);
            } else if (this.mapViewMode == MapViewMode.MAP_FULL) {
                layoutParams = (RelativeLayout.LayoutParams)this.mapContainer.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                this.mapContainer.setLayoutParams(layoutParams);
                this.mapContainer.setAlpha(1.0f);
                this.mapContainer.setVisibility(View.VISIBLE);
            } else if (this.mapViewMode == MapViewMode.MAP_MINI) {
                // The landscape mini map uses two fifths of the width, for example 640 x 480 when
                // the width is 1600, and keeps the same 4:3 ratio and right-center placement as in
                // portrait.
                layoutParams = (RelativeLayout.LayoutParams)this.mapContainer.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.width = this.getWidth() * 2 / 5;
                layoutParams.height = layoutParams.width * 3 / 4;
                this.mapContainer.setLayoutParams(layoutParams);
                this.mapContainer.setAlpha(0.5f);
                this.mapContainer.setVisibility(View.VISIBLE);
            }
            cameraIndex = 0;
            cameraCount = this.getChildCount() - 1;
            for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
                View view = this.getChildAt(childIndex);
                Object tag = view.getTag();
                if (tag != null && tag.equals("tag_map")) continue;
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams)view.getLayoutParams();
                // In landscape with the map not taking half the screen, two cameras sit side by
                // side at half width and full height, while three and four cameras use the same
                // stacked halves and 2 x 2 grid as in portrait.
                if (cameraCount == 1) {
                    layoutParams3.topMargin = 0;
                    layoutParams3.leftMargin = 0;
                    layoutParams3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams3.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (cameraCount == 2) {
                    if (cameraIndex == 0) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (cameraIndex == 1) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = this.getWidth() / 2;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                } else if (cameraCount == 3) {
                    if (cameraIndex == 0) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 1) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 2) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = this.getWidth() / 2;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    }
                } else if (cameraCount == 4) {
                    if (cameraIndex == 0) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 1) {
                        layoutParams3.topMargin = 0;
                        layoutParams3.leftMargin = this.getWidth() / 2;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 2) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    } else if (cameraIndex == 3) {
                        layoutParams3.topMargin = this.getHeight() / 2;
                        layoutParams3.leftMargin = this.getWidth() / 2;
                        layoutParams3.width = this.getWidth() / 2;
                        layoutParams3.height = this.getHeight() / 2;
                    }
                }
                view.setLayoutParams(layoutParams3);
                ++cameraIndex;
            }
        }
    }

    /**
     * The dashboard is hidden only in MAP_FULL and shown in every other mode; the visibility
     * itself is left to the listener.
     */
    private void setLocationAndSpeedDashboardVisibility(MapViewMode mapViewMode) {
        if (mapViewMode == MapViewMode.MAP_FULL) {
            this.mapModeListener.setDashboardVisible(false);
        } else {
            this.mapModeListener.setDashboardVisible(true);
        }
    }

    /**
     * Compares the new measurement with the last recorded one and, when it differs, defers
     * updateLayout with post. The deferred call runs after the current layout pass, when getWidth
     * and getHeight return the new size, instead of changing layout params in the middle of
     * measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = this.getMeasuredWidth();
        int measuredHeight = this.getMeasuredHeight();
        if (this.lastMeasuredWidth != measuredWidth || this.lastMeasuredHeight != measuredHeight) {
            this.lastMeasuredWidth = measuredWidth;
            this.lastMeasuredHeight = measuredHeight;
            this.post(new Runnable(){

                @Override
                public void run() {
                    int currentWidth = LiveGroupLayout.this.getMeasuredWidth();
                    int currentHeight = LiveGroupLayout.this.getMeasuredHeight();
                    // The relayout runs when either current dimension still equals the recorded
                    // value, so a size that has since changed in both dimensions skips this run
                    // and is handled by the newer post.
                    if (LiveGroupLayout.this.lastMeasuredWidth == currentWidth || LiveGroupLayout.this.lastMeasuredHeight == currentHeight) {
                        LiveGroupLayout.this.updateLayout();
                    }
                }
            });
        }
    }

    /**
     * Every mode change recomputes the whole layout immediately from the current size.
     */
    public void setMapViewMode(MapViewMode mapViewMode) {
        this.mapViewMode = mapViewMode;
        this.updateLayout();
    }

    /**
     * Rebinds every camera child with its current child index; passing null clears the handlers.
     * The field is assigned after the loop, which works because the handlers read it only when a
     * click happens.
     */
    public void setOnCameraViewClickListener(final CameraViewClickListener listener) {
        for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
            final int viewIndex = childIndex;
            final View view = this.getChildAt(childIndex);
            Object tag = view.getTag();
            if (tag != null && tag.equals("tag_map")) continue;
            // 360 live players receive the tap through the VR library's gesture listener instead
            // of a View click listener, and they report the captured child view rather than a
            // clicked view.
            if (view instanceof RemoteCameraView && ((RemoteCameraView)view).getPlayerType() == FNPlayerView.PlayerType.PLAYER_360_LIVE) {
                RemoteCameraView remoteCameraView = (RemoteCameraView)view;
                MDVRLibrary.IGestureListener iGestureListener = listener == null ? null : new MDVRLibrary.IGestureListener(){

                    @Override
                    public void onClick(MotionEvent motionEvent) {
                        LiveGroupLayout.this.cameraViewClickListener.onCameraViewClick(view, viewIndex);
                    }
                };
                remoteCameraView.setGestureListener(iGestureListener);
                continue;
            }
            View.OnClickListener onClickListener = listener == null ? null : new View.OnClickListener(){

                @Override
                public void onClick(View clickedView) {
                    LiveGroupLayout.this.cameraViewClickListener.onCameraViewClick(clickedView, viewIndex);
                }
            };
            view.setOnClickListener(onClickListener);
        }
        // addCameraViewAt checks this field to decide whether views it inserts later also get
        // click handlers.
        this.cameraViewClickListener = listener;
    }

    /**
     * One listener drives all three map buttons. A non-null listener wires them and makes them
     * VISIBLE, and null clears their handlers and hides them; 0 and 8 are View.VISIBLE and
     * View.GONE.
     */
    public void setOnMapModeClickListener(final MapModeClickListener mapModeClickListener) {
        this.mapModeButton.setOnClickListener(mapModeClickListener == null ? null : new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The listener gets the mode in force at tap time. The dashboard call runs after
                // onItem, so it sees any mode change made during that call.
                LiveGroupLayout.this.mapModeListener.onItem(LiveGroupLayout.this.mapViewMode);
                LiveGroupLayout.this.setLocationAndSpeedDashboardVisibility(LiveGroupLayout.this.mapViewMode);
            }
        });
        this.mapModeButton.setVisibility(mapModeClickListener != null ? View.VISIBLE : View.GONE);
        this.mapModeListener = mapModeClickListener;
        this.clearMapButton.setOnClickListener(mapModeClickListener == null ? null : new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                LiveGroupLayout.this.mapModeListener.onClearMapClick();
            }
        });
        this.clearMapButton.setVisibility(mapModeClickListener != null ? 0 : 8);
        this.followButton.setOnClickListener(mapModeClickListener != null ? new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Cycles on the tag: s1 goes to s2 with location type follow, s2 goes to s3 with
                // type none and the drag listener detached, and s3 goes back to s1 with type
                // default. The image and the tag are always changed together so the next tap reads
                // the right state.
                int buttonTag = LiveGroupLayout.this.getButtonTag(LiveGroupLayout.this.followButton);
                if (buttonTag == R.drawable.map_btn_follow_s1) {
                    LiveGroupLayout.this.followButton.setImageResource(R.drawable.map_btn_follow_s2);
                    LiveGroupLayout.this.followButton.setTag(R.drawable.map_btn_follow_s2);
                    if (LiveGroupLayout.this.mapView != null) {
                        LiveGroupLayout.this.mapView.setMyLocationType(LiveGroupLayout.this.locationFollow);
                        // The drag listener is reattached in states s2 and s1, so a drag can still
                        // push the button to s3.
                        LiveGroupLayout.this.mapView.setOnMapViewListener(LiveGroupLayout.this.mapViewListener);
                    }
                } else if (buttonTag == R.drawable.map_btn_follow_s2) {
                    LiveGroupLayout.this.followButton.setImageResource(R.drawable.map_btn_follow_s3);
                    LiveGroupLayout.this.followButton.setTag(R.drawable.map_btn_follow_s3);
                    if (LiveGroupLayout.this.mapView != null) {
                        LiveGroupLayout.this.mapView.setMyLocationType(LiveGroupLayout.this.locationNone);
                        LiveGroupLayout.this.mapView.setOnMapViewListener(null);
                    }
                } else if (buttonTag == R.drawable.map_btn_follow_s3) {
                    LiveGroupLayout.this.followButton.setImageResource(R.drawable.map_btn_follow_s1);
                    LiveGroupLayout.this.followButton.setTag(R.drawable.map_btn_follow_s1);
                    if (LiveGroupLayout.this.mapView != null) {
                        LiveGroupLayout.this.mapView.setMyLocationType(LiveGroupLayout.this.locationDefault);
                        LiveGroupLayout.this.mapView.setOnMapViewListener(LiveGroupLayout.this.mapViewListener);
                    }
                }
            }
        } : null);
        this.followButton.setVisibility(mapModeClickListener == null ? 8 : 0);
    }

    /**
     * Field initializers run right after super() returns, so both values exist before initViews
     * and any updateLayout call; the layout starts with the map hidden.
     */
    private MapViewMode mapViewMode = MapViewMode.MAP_HIDE;
    /**
     * Shared by setMapView and the follow cycle; only drags are acted on, and clicks are ignored.
     */
    private MapViewListener mapViewListener = new MapViewListener(){

        @Override
        public void onMapClicked() {
        }

        @Override
        public void onMapDragged() {
            // A drag moves the follow button into state s3, sets location type none and detaches
            // this listener, so the next tap on the button starts again at s1 with type default.
            LiveGroupLayout.this.followButton.setImageResource(R.drawable.map_btn_follow_s3);
            LiveGroupLayout.this.followButton.setTag(R.drawable.map_btn_follow_s3);
            if (LiveGroupLayout.this.mapView != null) {
                LiveGroupLayout.this.mapView.setMyLocationType(LiveGroupLayout.this.locationNone);
                LiveGroupLayout.this.mapView.setOnMapViewListener(null);
            }
        }
    };

    public static interface MapModeClickListener {
        /**
         * Called from the portrait layout path when the dashboard is enabled, and after a map-mode
         * button tap: false only in MAP_FULL, true otherwise.
         */
        public void setDashboardVisible(boolean visible);

        /**
         * Receives the mode that was active when the mode button was tapped.
         */
        public void onItem(MapViewMode mapViewMode);

        /**
         * Fired by the clear button; this layout does nothing to the map itself.
         */
        public void onClearMapClick();
    }

    public static interface CameraViewClickListener {
        /**
         * The index is the child position bound when the handler was set, which matches the
         * camera's position while the map container is the last child.
         */
        public void onCameraViewClick(View view, int index);
    }

    /**
     * MAP_HALF gives the map half the screen (bottom in portrait, right in landscape), MAP_FULL
     * covers the cameras, MAP_MINI floats a half-transparent inset, and MAP_HIDE removes it from
     * layout.
     */
    public static enum MapViewMode {
        MAP_HALF, MAP_FULL, MAP_MINI, MAP_HIDE;

    }

}
