package com.zenlavik.map.widget.overlay;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenlavik.map.data.MediaItem;
import com.zenlavik.map.R;
import com.zenlavik.map.widget.FNHorizontalListView;
import com.zenlavik.map.widget.listener.ActivateCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget used to show a map with additional widgets to help control the function of the map
 *
 * @param <E> the type of data the map supports
 *
 * @see MapController
 */
public class MapContainer<E> extends RelativeLayout implements MapListener {

    /**
     * Null until attachController runs and builds a map, and reset to null on detach, so every
     * public method checks it first.
     */
    public MapController<E> controller;
    /**
     * Set by attachController from the concrete controller type: 0 for GoogleMapImpl, 1 for
     * GaodeMapController; 0 until then.
     */
    private int mode;
    public RelativeLayout listContainer;
    public FNHorizontalListView videoList;
    /**
     * Receives popup position changes, forwarded through onRouteStart; cleared on detach together
     * with the controller.
     */
    public MapListener displayListener;

    public List<MediaItem> selectedFileData;
    private List<MediaItem> selectedPhotoData;
    private List<MediaItem> selectedVideoData;

    public MapContainer(Context context) {
        super(context);
        // Inflates with attachToRoot true so the layout's views become children of this container
        // before findViews looks them up.
        LayoutInflater.from(context).inflate(R.layout.file_map, this, true);
        findViews();

    }

    private void findViews() {
        listContainer = (RelativeLayout) findViewById(R.id.list_container);
        // The close button is looked up inside listContainer, so the inflated layout must nest it
        // there or this returns null and the next line throws.
        ImageButton close = (ImageButton) listContainer.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a visible list is hidden; clicking close again while it is gone does
                // nothing.
                if(listContainer.getVisibility() == VISIBLE) {
                    listContainer.setVisibility(View.GONE);
                }
            }
        });
        videoList = (FNHorizontalListView) listContainer.findViewById(R.id.video_list);
    }

    /**
     * set listener which will be notified after some operations
     * @param listener MapClickListener
     */
    private void setOnMapClickListener(MapController.MapClickListener listener) {
        if(controller != null) {
            controller.setMapClickListener(listener);
        }
    }

    /**
     * clear map
     */
    public void clearMap() {
        if(controller != null) {
            controller.clearMap();
        }
    }

    /**
     * builder pattern used to simplify the construction of a map
     */
    public static class MapBuilder {
        private Context context;
        private int mode = 0;
        /**
         * Starting camera target used when the builder creates a Google map.
         */
        private LatLng defaultCenter = new LatLng(25.03, 121.3);
        /**
         * The same starting point as the Google default, in the Gaode LatLng type, since the two
         * map libraries do not share a coordinate class.
         */
        private com.amap.api.maps.model.LatLng defaultAmapCenter = new com.amap.api.maps.model.LatLng(25.03, 121.3);

        private boolean useSupportFragments;
        /**
         * Held as Object so either fragment manager type can be stored; useSupportFragments
         * records which cast createMap must apply.
         */
        private Object fragmentManager;

        /**
         * Create new instance with given context and fragment manager
         * @param context Context
         * @param fragmentManager support.app.FragmentManager
         */
        public MapBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.useSupportFragments = true;
            this.fragmentManager = fragmentManager;
        }

        /**
         * choose map's engine
         * @param mode int 0 use google map, 1 use gaode map
         * @return MapBuilder instance
         */
        public MapBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Create map instance
         *
         * @return MapController
         * @param container ViewGroup
         */
        MapController createMap(ViewGroup container) {
            // Any mode other than 0 or 1 leaves this null, so attachController ends with no
            // controller and the container's calls do nothing.
            MapController map = null;
            if (mode == 0) {
                // With the only constructor shown, useSupportFragments is always true, so the
                // support FragmentManager cast is the branch taken.
                map = useSupportFragments ? GoogleMapImpl.create(context, (FragmentManager) fragmentManager,
                        container, defaultCenter) : GoogleMapImpl.create(context, (android.app.FragmentManager) fragmentManager,
                        container, defaultCenter);
            } else if (mode == 1) {
                map = useSupportFragments ? GaodeMapImpl.create(context, (FragmentManager) fragmentManager,
                        container, defaultAmapCenter) : GaodeMapImpl.create(context, (android.app.FragmentManager) fragmentManager,
                        container, defaultAmapCenter);
            }
            return map;
        }
    }

    /**
     *attach controller to container
     * @param builder MapBuilder
     * @param callback ActivateCallback
     */
    public void attachController(MapBuilder builder, ActivateCallback callback) {
        // The map view is created with this container as its parent, so the container must already
        // be inflated.
        controller = builder.createMap(this);
        // A null result, from an unknown mode or a failed map creation, skips registration and
        // leaves mode unchanged.
        if(controller != null) {
            controller.setReadyListener(callback);
            // Registers this container so controller events reach onPopupPositionChanged; the
            // registration is undone in onDetachedFromWindow.
            controller.setListener(this);
            if (controller instanceof GoogleMapImpl) {
                mode = 0;
            } else if (controller instanceof GaodeMapImpl) {
                mode = 1;
            }
        }
    }

    @Override
    public void onRouteStart(double lat, double lng) {

    }

    /**
     *  move camera to position
     * @param lat double
     * @param lng double
     * @param bearing float
     */
    public void moveTo(double lat, double lng, float bearing) {
        if(controller != null) {
            controller.moveTo(lat, lng, bearing);
        }
    }

    @Override
    public void onPopupPositionChanged(MediaPopup tv, double lat, double lng) {
        if(displayListener != null) {
            displayListener.onRouteStart(lat, lng);
        }
    }

    /**
     * draw track on map
     * @param trackPoints list of location info
     */
    public void drawTrack(final ArrayList<Location> trackPoints) {
        if(controller != null) {
            controller.drawTrack(trackPoints);
        }
    }

    /**
     * let marker in map selected
     * @param lat marker's latitude
     * @param lng marker's longitude
     * @param object item to select
     * @return true if select marker successfully, false otherwise
     */
    public boolean selectItem(double lat, double lng, E object) {
        // Returns false without a controller, so callers cannot tell "no map" from "marker not
        // found".
        return controller != null && controller.selectItem(lat, lng, object);
    }

    /**
     * add end point on map
     * @param latitude double
     * @param longitude double
     */
    public void addEndPoint(double latitude, double longitude) {
        if(controller != null) {
            controller.setEndPoint(latitude, longitude);
        }
    }

    /**
     * true if map is tracking location, false otherwise
     */
    public boolean isTracking() {
        // Reports false while no controller is attached.
        return controller != null && controller.isTracking();
    }

    /**
     *
     * @return ArrayList of coordinate pairs
     */
    public ArrayList<Pair<Double, Double>> findPoints(double startId, double endId) {
        // Without a controller, before attachController or after detach, no points are returned.
        if(controller == null) {
            return new ArrayList<Pair<Double, Double>>();
        }
        return controller.findPoints(startId, endId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the listener in both directions so a controller kept elsewhere no longer calls
        // into this detached view; after this every guarded method does nothing until
        // attachController runs again.
        if(controller != null) {
            controller.setListener(null);
            displayListener = null;
            controller = null;
        }
    }

    /**
     *
     * @param adapter InfoWindowAdapter
     */
    public void setInfoWindowAdapter(MapController.InfoWindowAdapter adapter) {
        if(controller != null) {
            controller.setInfoWindowAdapter(adapter);
        }
    }

    /**
     * Choose map's type
     * @param mode int
     *
     */
    public void setMode(int mode) {
        // This sets the map type (the controller's setMapType), not the engine mode held in the
        // mode field.
        if(controller != null) {
            controller.setMapType(mode);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if(videoList != null) {
            videoList.setOnItemClickListener(listener);
        }
    }

    /**
     * Set listener to receive notification when popup's position changed
     * @param listener MapListener
     */
    public void setPopwindowDisplayListener(MapListener listener) {
        displayListener = listener;
    }

    /**
     * set MediaItemList to show
     * @param selectedFileData List of MediaItem
     */
    public void setSelectedFileData(List<MediaItem> selectedFileData) {
        // Null is replaced by an empty list so readers of selectedFileData never see null once
        // this setter has run; a non-null list is kept by reference, not copied.
        this.selectedFileData = selectedFileData == null ? new ArrayList<MediaItem>() : selectedFileData;
    }

    /**
     * set Media Photo data
     * @param selectedPhotoData MediaItem list
     */
    public void setSelectedPhotoData(List<MediaItem> selectedPhotoData) {
        // Same null-to-empty rule as setSelectedFileData.
        this.selectedPhotoData = selectedPhotoData == null ? new ArrayList<MediaItem>() : selectedPhotoData;
    }

    /**
     * set MediaItemList to show
     * @param selectedVideoData List of MediaItem
     */
    public void setSelectedVideoData(List<MediaItem> selectedVideoData) {
        // Same null-to-empty rule as setSelectedFileData.
        this.selectedVideoData = selectedVideoData == null ? new ArrayList<MediaItem>() : selectedVideoData;
    }


}
