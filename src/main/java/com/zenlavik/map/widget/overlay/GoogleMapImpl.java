/*
 * Drives a Google Maps MapView placed behind a container's other children for MapController: files
 * become cluster items plus hidden markers, a tap on a cluster or item selects its position, and a
 * MediaPopup follows that position while it is visible. The GoogleMap arrives asynchronously, so
 * googleMap and clusterManager stay null until GoogleMapCallbacks.onMapReady runs, and most
 * methods do nothing or return false before then. onMapReady wires the map and clustering and
 * calls the ready listener last. Coordinates are used exactly as given, with no conversion.
 */
package com.zenlavik.map.widget.overlay;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.map.MapPreferences;
import com.zenlavik.map.cluster.google.GoogleClusterItem;
import com.zenlavik.map.cluster.google.GoogleClusterRenderer;
import com.zenlavik.map.R;
import com.zenlavik.map.widget.listener.ActivateCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;

/**
 * E is the caller's per-file payload, carried in each cluster item and handed back through the
 * DataFilter on a tap.
 */
public class GoogleMapImpl<E> extends MapController<E> {

    private GoogleMap googleMap;
    private Context context;
    /**
     * Refreshed before each popup placement and visibility check, since the projection changes
     * whenever the camera moves.
     */
    private Projection projection;
    private Projection projectionCache;
    private LatLng selectedLatLng;
    /**
     * Last zoom passed to moveTo, or the camera's zoom at that moment when the value passed was
     * negative.
     */
    private float zoomLevel;
    private MediaPopup popup;
    private View mapContainer;
    private ClusterManager<GoogleClusterItem<E>> clusterManager;
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Polyline most recently added by drawTrack; the next drawTrack with points removes it first.
     */
    private Polyline routePolyline;
    private ActivateCallback mapReadyListener;
    private MapController.DataFilter<E> clusterClickListener;
    private MapController.MapClickListener mapClickListener;
    private MapController.InfoWindowAdapter infoWindowProvider;
    /**
     * The center is passed on unconverted and applied only once the map is ready.
     */
    private GoogleMapImpl(Context context, FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        this.context = context;

        initMap(container, centerLatLng);
    }

    private GoogleMapImpl(Context context, android.support.v4.app.FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        this.context = context;

        initMap(container, centerLatLng);
    }

    public static MapController create(Context context, FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        return new GoogleMapImpl<>(context, fm, container, centerLatLng);
    }

    /**
     * Returns null when construction throws IllegalStateException, so callers of this overload
     * must check the result.
     */
    public static MapController create(Context context, android.support.v4.app.FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        GoogleMapImpl map = null;
        try {
            map = new GoogleMapImpl<>(context, fm, container, centerLatLng);
        } catch (IllegalStateException e) {
            Log.e("FileGoogleMapImpl", "error occurs when creating google map");
        }
        return map;
    }

    /**
     * 計算Popup顯示位置，顯示popup
     *
     * @param centerLatLng The point will show the popup
     */
    private void showPopup(LatLng centerLatLng) {

        // Before the map is ready there is no projection to place the popup with, so the call does
        // nothing.
        if (centerLatLng == null || mapContainer == null || googleMap == null)
            return;

        Resources res = context.getResources();
        projection = googleMap.getProjection();
        Point screenPosition = projection.toScreenLocation(centerLatLng);

        int[] screen = new int[2];
        getLocationOnScreen(screen);

        int screenX = screen[0];
        int screenY = screen[1];

        int marginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, res.getDisplayMetrics());
        int marginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, res.getDisplayMetrics());
        int popupWidth = (int) res.getDimension(R.dimen.filemap_popup_width);
        int popupHeight = (int) res.getDimension(R.dimen.filemap_popup_height);

        // At density 3 the margins are 165 px and 240 px. With the container at (0, 300), a point
        // at (500, 600) gives x = 335 and y = 660, so the popup sits above the point and the flag
        // is true. A point at (500, 100) gives y = 160, at or above 300, so the popup moves under
        // the point to y = 640 and the flag is false.
        int x = screenX + screenPosition.x - marginX;
        int y = screenY + screenPosition.y - marginY;
        boolean arrowUp;
        if (y <= screenY) {
            arrowUp = false;
            y = screenY + screenPosition.y + marginY;
        } else {
            arrowUp = true;
        }

        // Creates and shows the popup once; while it exists, later calls only move and resize it.
        if (popup == null) {
            View content = LayoutInflater.from(context).inflate(R.layout.map_popup, null);
            popup = new MediaPopup(content, popupWidth, popupHeight, false);

            popup.showAtLocation(mapContainer, Gravity.NO_GRAVITY, x, y);
        } else {
            popup.update(x, y, popupWidth, popupHeight);
        }
        popup.setArrowDirection(arrowUp);

        // The inherited listener is told of every show or move, with the point the popup tracks.
        if (listener != null) {
            listener.onPopupPositionChanged(popup, centerLatLng.latitude, centerLatLng.longitude);
        }
    }

    private void getLocationOnScreen(int[] screen) {
        if (mapContainer != null) {
            mapContainer.getLocationOnScreen(screen);
        }
    }

    private void hidePopup() {
        // Clearing the field lets the next showPopup create a new window rather than update a
        // dismissed one.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Runs on every camera change and after taps: the popup is shown or moved while the selection
     * is in the visible region and dismissed once it leaves.
     */
    private void updatePopup() {
        if (selectedLatLng == null || googleMap == null) {
            return;
        }

        projection = googleMap.getProjection();
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        if (bounds.contains(selectedLatLng)) {
            showPopup(selectedLatLng);
        } else {
            hidePopup();
        }
    }

    /**
     * 初始化地圖Container
     *
     * @param container 存放Map的container
     */
    private void initMap(ViewGroup container, LatLng centerLatLng) {
        this.mapContainer = container;
        final MapView mapView = new MapView(container.getContext()) {
            @Override
            protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
                try {
                    super.dispatchRestoreInstanceState(container);
                } catch (IllegalArgumentException e) {
                    // 忽略還原狀態失敗
                }
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                onCreate(null);
                onResume();
            }

            @Override
            protected void onDetachedFromWindow() {
                onPause();
                onDestroy();
                super.onDetachedFromWindow();
            }
        };
        container.addView(mapView, 0);

        // The map is delivered later to onMapReady, which finishes setup; the center travels with
        // the callbacks object.
        mapView.getMapAsync(new GoogleMapCallbacks(centerLatLng));
    }

    @Override
    public ArrayList<Pair<Double, Double>> findPoints(double lat, double lng) {
        ArrayList<Pair<Double, Double>> points = new ArrayList<Pair<Double, Double>>();
        if (googleMap != null) {
            Projection prj = googleMap.getProjection();

            for (Marker po : markers) {
                LatLng markerPoint = po.getPosition();
                LatLng current = new LatLng(lat, lng);
                Point current_t = prj.toScreenLocation(current);
                Point marker_t = prj.toScreenLocation(markerPoint);
                double x = Math.pow(current_t.x - marker_t.x, 2);
                double y = Math.pow(current_t.y - marker_t.y, 2);
                double distances = Math.sqrt(x + y);
                if (distances <= 70) {
                    points.add(new Pair<Double, Double>(markerPoint.latitude, markerPoint.longitude));
                }
            }
        }
        return points;
    }


    @Override
    public void clearMap() {
        // Runs only after onMapReady, as googleMap and clusterManager are used here without a null
        // check; GoogleMap.clear() takes every marker and polyline off the map before the cluster
        // items and marker list are emptied.
        googleMap.clear();
        clusterManager.clearItems();
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
                markers.remove(i);
            }
            markers.clear();
        }
    }

    @Override
    public void moveTo(double latitude, double longitude, float zoomLevel) {
        if (googleMap != null) {
            this.zoomLevel = zoomLevel;
            // A negative value is replaced by the current camera zoom in the stored field; the
            // camera below uses MapPreferences.defaultZoom, with bearing and tilt 0.
            if (zoomLevel < 0) {
                this.zoomLevel = googleMap.getCameraPosition().zoom;
            }
            LatLng latLng = new LatLng(latitude, longitude);

            CameraPosition position = new CameraPosition.Builder().target(latLng)
                    .zoom(MapPreferences.defaultZoom)
                    .bearing(0)
                    .tilt(0)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(position));
        }

    }

    @Override
    public void drawTrack(@NonNull ArrayList<Location> locations) {
        // An empty list returns at once and leaves the track already drawn in place.
        if (locations.size() == 0) {
            return;
        }

        if (routePolyline != null) {
            routePolyline.remove();
        }

        PolylineOptions rectOptions = new PolylineOptions();
        for (int i = 0, j = 1; i < locations.size() - 1; i++, j++) {
            // Gaps are measured in whole seconds by integer division, so 60999 ms counts as 60 s
            // and 61000 ms as 61 s.
            long start = locations.get(i).getTime();
            long end = locations.get(j).getTime();
            //假如相差極大，則斷開此線段
            if ((end - start) / 1000 < 60) {
                rectOptions.add(new LatLng(locations.get(i).getLatitude(), locations.get(i).getLongitude()));
            }
            // A segment is finished when the gap exceeds 60 s or the pair reaches the end of the
            // list; it is drawn as a 7 px red line, and a fresh options object starts the next
            // one.
            if ((end - start) / 1000 > 60 || j == locations.size() - 1) {
                rectOptions.width(7);//宽度
                rectOptions.color(Color.RED);
                if (googleMap != null) {
                    routePolyline = googleMap.addPolyline(rectOptions);
                }
                rectOptions = new PolylineOptions();
            }
        }
    }

    @Override
    public boolean selectItem(double latitude, double longitude, E info) {
        // Returns false, adding nothing, until onMapReady has set up the map and cluster manager.
        if (googleMap == null || clusterManager == null)
            return false;

        clusterManager.addItem(new GoogleClusterItem<>(new LatLng(latitude, longitude), info));
        // A hidden marker a file: findPoints finds the files around the popup by them.
        Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
        marker.setVisible(false);
        markers.add(marker);
        return true;
    }


    @Override
    public void setEndPoint(double latitude, double longitude) {
        // Also used by onMapReady to apply the initial center; the zoom is the shared default,
        // bearing and tilt 0.
        if (googleMap != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(MapPreferences.defaultZoom)
                    .bearing(0)
                    .tilt(0)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(position));
        }
    }

    @Override
    public void setInfoWindowAdapter(MapController.InfoWindowAdapter adapter) {
        // onMapReady registers the info window callbacks only if an adapter is already stored, so
        // this must be called before the map is ready to reach the map.
        this.infoWindowProvider = adapter;
    }

    @Override
    public void setMapType(int type) {

        if (googleMap != null) {
            // 0 normal, 1 satellite, 2 hybrid, 3 terrain; any other value keeps the current type.
            switch (type) {
                case 0:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 3:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
            }
        }
    }


    @Override
    public void setDataFilter(MapController.DataFilter<E> filter) {
        this.clusterClickListener = filter;
    }

    @Override
    public void setMapClickListener(MapController.MapClickListener listener) {
        // While set, taps on empty map go here and the popup is no longer closed by them.
        this.mapClickListener = listener;
    }

    @Override
    public void setReadyListener(ActivateCallback callback) {
        this.mapReadyListener = callback;
    }

    @Override
    public boolean isTracking() {
        // Reruns clustering over the current items; false when the map is not ready yet.
        if (googleMap == null || clusterManager == null)
            return false;
        clusterManager.cluster();
        return true;
    }

    /**
     * Carries the initial center until the map is ready, then serves as the ready callback and,
     * when an adapter is stored, as the map's info window adapter forwarding to
     * infoWindowProvider.
     */
    class GoogleMapCallbacks implements GoogleMap.InfoWindowAdapter, OnMapReadyCallback {
        private LatLng initialLatLng;

        public GoogleMapCallbacks(LatLng latLng) {
            this.initialLatLng = latLng;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return infoWindowProvider.getInfoWindow(marker);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return infoWindowProvider.getInfoContents(marker);
        }

        @Override
        public void onMapReady(GoogleMap map) {
            // googleMap is assigned first, since setEndPoint below checks it and would otherwise
            // skip the initial center.
            googleMap = map;
            projectionCache = googleMap.getProjection();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(false);

            // From Android 6 the location layer is enabled only once fine location has been
            // granted at runtime; earlier versions enable it without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            } else {
                googleMap.setMyLocationEnabled(true);
            }
            settings.setCompassEnabled(true);
            settings.setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示 false
            settings.setAllGesturesEnabled(true);
            if (infoWindowProvider != null) {
                googleMap.setInfoWindowAdapter(this);
            }

            if (initialLatLng != null) {
                setEndPoint(initialLatLng.latitude, initialLatLng.longitude);
            }

            // A registered map click listener takes over taps on empty map; without one, a tap
            // clears the selection and closes the popup.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (mapClickListener != null) {
                        mapClickListener.onPointClick(latLng.latitude, latLng.longitude);
                    } else {
                        hidePopup();
                        selectedLatLng = null;
                    }
                }
            });

            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Storing the zoom in the shared default keeps moveTo and setEndPoint at the
                    // zoom the user last chose.
                    MapPreferences.defaultZoom = cameraPosition.zoom;
                    updatePopup();
                }
            });

            // As camera idle listener the cluster manager reclusters each time the camera stops,
            // and as marker and info-window click listener it routes taps to the listeners below.
            clusterManager = new ClusterManager<>(context, googleMap);
            googleMap.setOnCameraIdleListener(clusterManager);
            googleMap.setOnMarkerClickListener(clusterManager);
            googleMap.setOnInfoWindowClickListener(clusterManager);
            clusterManager.setRenderer(new GoogleClusterRenderer<>(context, googleMap, clusterManager));//cluster的點

            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<GoogleClusterItem<E>>() {
                @Override
                public boolean onClusterClick(Cluster<GoogleClusterItem<E>> cluster) {
                    // The popup shows at the tapped group, and the files around it are listed.
                    selectedLatLng = cluster.getPosition();
                    updatePopup();
                    // Payloads are gathered in the cluster's item order and handed over as one
                    // list after the popup is placed.
                    if (clusterClickListener != null) {
                        ArrayList<E> clusterPopups = new ArrayList<E>();
                        for (GoogleClusterItem<E> item : cluster.getItems()) {
                            clusterPopups.add(item.getUserInfo());
                        }
                        clusterClickListener.filter(clusterPopups);
                    }
                    return false;
                }
            });

            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<GoogleClusterItem<E>>() {
                @Override
                public boolean onClusterItemClick(GoogleClusterItem<E> item) {
                    selectedLatLng = item.getPosition();
                    updatePopup();
                    if (clusterClickListener != null) {
                        ArrayList<E> clusterPopups = new ArrayList<E>();
                        clusterPopups.add(item.getUserInfo());
                        clusterClickListener.filter(clusterPopups);
                    }
                    return false;
                }
            });


            // Called last, so a ready listener can call selectItem straight away: googleMap and
            // clusterManager are both set by then.
            if (mapReadyListener != null) {
                mapReadyListener.onReady();
            }
        }
    }
}
