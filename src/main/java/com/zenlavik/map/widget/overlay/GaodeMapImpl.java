/*
 * Puts an AMap TextureMapView behind a container's other children and drives it for MapController.
 * Files come in through selectItem as cluster items plus hidden markers. A tap on a cluster or a
 * single item records its position as the selection and hands the tapped payloads to the data
 * filter, and a MediaPopup then follows that position through camera changes while it stays in
 * view. Callers pass WGS-84; before a position sets the camera, a cluster item or a track point,
 * CoordinateConverter turns it into GCJ-02 in a two-element array of latitude then longitude.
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
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zenlavik.map.MapPreferences;
import com.zenlavik.map.cluster.gaode.GaodeClusterItem;
import com.zenlavik.map.cluster.gaode.GaodeClusterRenderer;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.GaodeCluster;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.GaodeClusterManager;
import com.zenlavik.map.R;
import com.zenlavik.map.geo.CoordinateConverter;
import com.zenlavik.map.widget.listener.ActivateCallback;

import java.util.ArrayList;

/**
 * E is the caller's per-file payload: it rides in each cluster item and comes back through the
 * DataFilter when its cluster or item is tapped.
 */
public class GaodeMapImpl<E> extends MapController<E> implements LocationSource {

    private Context context;

    /**
     * 記錄高德Map物件
     */
    private AMap aMap;

    /**
     * Map-space (GCJ-02) position of the last tapped cluster or item; null means nothing is
     * selected, so updatePopup does nothing.
     */
    private LatLng selectedLatLng;

    /**
     * 記錄Popup視窗
     */
    private MediaPopup popup;

    /**
     * 記錄Map容器
     */
    private View mapContainer;

    /**
     * 記錄群集管理器
     */
    private GaodeClusterManager<GaodeClusterItem<E>> clusterManager;

    /**
     * 記錄Marker集合
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Lines of the track now drawn, one per time-separated segment; drawTrack removes each of them
     * from the map before drawing a new track.
     */
    private ArrayList<Polyline> routeLines = new ArrayList<>();

    /**
     * 記錄準備監聽器
     */
    private ActivateCallback mapReadyListener;

    /**
     * 記錄群集點點擊監聽器
     */
    private MapController.DataFilter<E> clusterClickListener;

    /**
     * 記錄地圖點擊監聽器
     */
    private MapController.MapClickListener mapClickListener;

    /**
     * 記錄提供資訊視窗提供者
     */
    private MapController.InfoWindowAdapter infoWindowProvider;

    /**
     * 高德map建構子
     *
     * @param context   context
     * @param fm        android.app.FragmentManager
     * @param container 存放map的container
     * @param centerLatLng MapView 的中心位置
     */
    private GaodeMapImpl(Context context, FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        this.context = context;
        // The center comes in as WGS-84 and is converted first, so initMap and the camera work in
        // map-space coordinates.
        double []out = new double[2];
        CoordinateConverter.wgs84ToGcj02(centerLatLng.latitude,centerLatLng.longitude,out);
        initMap(container, new LatLng(out[0],out[1]));
    }

    /**
     * 高德map建構子
     *
     * @param context context
     * @param fm      android.support.v4.app.FragmentManager
     * @param container 存放map的container
     * @param centerLatLng MapView 的中心位置
     */
    private GaodeMapImpl(Context context, android.support.v4.app.FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        this.context = context;

        double []out = new double[2];
        CoordinateConverter.wgs84ToGcj02(centerLatLng.latitude,centerLatLng.longitude,out);
        initMap(container, new LatLng(out[0],out[1]));
    }

    public static MapController create(Context context, FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        return new GaodeMapImpl<>(context, fm, container, centerLatLng);
    }

    /**
     * Returns null rather than throwing when construction fails with IllegalStateException, so
     * callers of this overload must check the result; the other overload lets the exception
     * through.
     */
    public static MapController create(Context context, android.support.v4.app.FragmentManager fm, ViewGroup container, LatLng centerLatLng) {
        GaodeMapImpl map = null;
        try {
            map = new GaodeMapImpl<>(context, fm, container, centerLatLng);
        } catch (IllegalStateException e) {
            Log.e("FileGaodeMaplmpl", "error occurs when creating google map");
        }
        return map;
    }

    /**
     * 計算Popup顯示位置，顯示popup
     *
     * @param centerLatLng The point will show the popup
     */
    private void showPopup(LatLng centerLatLng) {
        if (centerLatLng == null || mapContainer == null)
            return;

        Resources res = context.getResources();
        // Pixel position of the point inside the map view; the container's screen origin is added
        // below to place the popup in screen coordinates.
        Point screenPosition = aMap.getProjection().toScreenLocation(centerLatLng);

        int[] screen = new int[2];
        getLocationOnScreen(screen);

        int screenX = screen[0];
        int screenY = screen[1];

        int marginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, res.getDisplayMetrics());
        int marginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, res.getDisplayMetrics());
        int popupWidth = (int) res.getDimension(R.dimen.filemap_popup_width);
        int popupHeight = (int) res.getDimension(R.dimen.filemap_popup_height);

        // At density 2 the margins are 110 px and 160 px. With the container at (0, 200), a point
        // at (300, 400) gives x = 190 and y = 440, so the popup sits above the point and the arrow
        // flag is true. A point at (300, 100) gives y = 140, at or above the container top of 200,
        // so the branch below moves the popup to 200 + 100 + 160 = 460 and the flag is false.
        int x = screenX + screenPosition.x - marginX;
        int y = screenY + screenPosition.y - marginY;
        boolean arrowUp;
        if (y <= screenY) {
            arrowUp = false;
            y = screenY + screenPosition.y + marginY;
        } else {
            arrowUp = true;
        }


        // The first call inflates, creates and shows the popup; later calls only move it, which is
        // why hidePopup has to clear the field for a new window to appear.
        if (popup == null) {
            View content = LayoutInflater.from(context).inflate(R.layout.map_popup, null);
            popup = new MediaPopup(content, popupWidth, popupHeight, false);

            popup.showAtLocation(mapContainer, Gravity.NO_GRAVITY, x, y);
        } else {
            popup.update(x, y, popupWidth, popupHeight);
        }
        popup.setArrowDirection(arrowUp);

        // The inherited listener hears of every show or move, with the map-space point the popup
        // is tracking.
        if (listener != null) {
            listener.onPopupPositionChanged(popup, centerLatLng.latitude, centerLatLng.longitude);
        }
    }

    private void getLocationOnScreen(int[] screen) {
        if (mapContainer != null) {
            mapContainer.getLocationOnScreen(screen);
        }
    }

    /**
     * Runs on every camera change and after each tap: the popup follows the selection while it is
     * in the visible region, is dismissed once it scrolls out, and is created again when the point
     * returns.
     */
    private void updatePopup() {
        if (selectedLatLng == null) {
            return;
        }

        LatLngBounds bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
        if (bounds.contains(selectedLatLng)) {
            showPopup(selectedLatLng);
        } else {
            hidePopup();
        }
    }

    private void hidePopup() {
        if (popup != null) {
            // Dropping the reference makes the next showPopup build a fresh window instead of
            // updating a closed one.
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * 初始化地圖Container
     *
     * @param container 存放Map的container
     */
    private void initMap(ViewGroup container, LatLng centerLatLng) {
        this.mapContainer = container;
        // The map view runs its own lifecycle from window attachment: created and resumed when
        // attached, paused and destroyed when detached.
        final TextureMapView mapView = new TextureMapView(container.getContext()) {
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
        // Index 0 draws the map beneath anything already in the container.
        container.addView(mapView, 0);

        //初始化地图控制器对象
        aMap = mapView.getMap();
        aMap.setLocationSource(this);//设置定位资源
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(centerLatLng.latitude, centerLatLng.longitude), MapPreferences.defaultZoom, 0, 0)
        ));

        // From Android 6 the location layer is turned on only once fine location has been granted
        // at runtime; older versions grant it at install, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                aMap.setMyLocationEnabled(true);
            }
        } else {
            aMap.setMyLocationEnabled(true);
        }
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示 false
        aMap.getUiSettings().setAllGesturesEnabled(true);

        if (centerLatLng != null) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(centerLatLng, MapPreferences.defaultZoom, 0, 0)));
        }

        // A registered map click listener takes over taps on empty map; without one, a tap clears
        // the selection and closes the popup.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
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


        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The shared default zoom tracks the user's zoom, so moveTo and setEndPoint later
                // keep whatever zoom the map was at.
                MapPreferences.defaultZoom = cameraPosition.zoom;
                updatePopup();
                clusterManager.onCameraChange(cameraPosition);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                clusterManager.onCameraChangeFinish(cameraPosition);
            }
        });

        // Created after the map listeners above, then registered as the map's marker and
        // info-window click listener; its cluster and item listeners are set below.
        clusterManager = new GaodeClusterManager<>(context, aMap);
        aMap.setOnMarkerClickListener(clusterManager);
        aMap.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setRenderer(new GaodeClusterRenderer(context, aMap, clusterManager));//cluster的點

        clusterManager.setOnClusterClickListener(new GaodeClusterManager.OnClusterClickListener<GaodeClusterItem<E>>() {
            @Override
            public boolean onClusterClick(GaodeCluster<GaodeClusterItem<E>> cluster) {
                // The popup shows at the tapped group, and the files around it are listed.
                selectedLatLng = cluster.getPosition();
                updatePopup();
                // The payloads are gathered in the cluster's item order and handed to the filter
                // as one list, after the popup has been placed.
                if (clusterClickListener != null) {
                    ArrayList<E> clusterPopups = new ArrayList<E>();
                    for (GaodeClusterItem<E> item : cluster.getItems()) {
                        clusterPopups.add(item.getUserInfo());
                    }
                    clusterClickListener.filter(clusterPopups);
                }
                return false;
            }
        });
        // A single item is handled like a one-member cluster: its position becomes the selection
        // and its payload alone is filtered.
        clusterManager.setOnClusterItemClickListener(new GaodeClusterManager.OnClusterItemClickListener<GaodeClusterItem<E>>() {
            @Override
            public boolean onClusterItemClick(GaodeClusterItem<E> item) {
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
    }


    @Override
    public void drawTrack(@NonNull ArrayList<Location> locations) {

        // Red 7px lines, a new one wherever fixes are more than a minute apart; the previous
        // track is removed first.
        for (Polyline line : routeLines) {
            line.remove();
        }
        routeLines.clear();
        PolylineOptions options = null;
        double []out = new double[2];
        for (int i = 0; i < locations.size(); i++) {
            // options is null only before the first point, so locations.get(i - 1) is never read
            // at i = 0. Fixes at 0, 30, 120 and 150 s have gaps of 30, 90 and 30 s and yield two
            // lines, the first two points and the last two; a gap of exactly 60000 ms keeps the
            // line going.
            if (options == null || locations.get(i).getTime() - locations.get(i - 1).getTime() > 60000) {
                // The segment built so far goes onto the map before a new one starts; the last one
                // is added after the loop, and an empty list adds nothing.
                if (options != null) {
                    routeLines.add(aMap.addPolyline(options));
                }
                options = new PolylineOptions().width(7).color(Color.RED);
            }
            CoordinateConverter.wgs84ToGcj02(locations.get(i).getLatitude(), locations.get(i).getLongitude(), out);
            options.add(new LatLng(out[0], out[1]));
        }
        if (options != null) {
            routeLines.add(aMap.addPolyline(options));
        }
    }

    @Override
    public void moveTo(double latitude, double longitude, float zoomLevel) {
        double []out2 = new double[2];
        CoordinateConverter.wgs84ToGcj02(latitude,longitude,out2);
        LatLng latLng = new LatLng(out2[0],out2[1]);
        // The zoom comes from MapPreferences.defaultZoom, which the camera listener keeps at the
        // current zoom, and bearing and tilt go back to 0.
        CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(MapPreferences.defaultZoom)
                .bearing(0)
                .tilt(0)
                .build();
        aMap.moveCamera(CameraUpdateFactory
                .newCameraPosition(position));
    }

    @Override
    public boolean selectItem(double latitude, double longitude, E info) {
        // Returns false and adds nothing when the map or cluster manager is missing.
        if (aMap == null || clusterManager == null)
            return false;

        // The cluster item gets the converted position, so the drawn cluster sits at the right
        // place on the GCJ-02 map.
        double []out = new double[2];
        CoordinateConverter.wgs84ToGcj02(latitude,longitude,out);
        clusterManager.addItem(new GaodeClusterItem<>(new LatLng(out[0], out[1]), info));
        // A hidden marker a file, at the position handed in: findPoints finds the files around the
        // popup by them and hands that position back.
        Marker marker = aMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
        marker.setVisible(false);
        markers.add(marker);
        return true;
    }

    /**
     * The map calls this as the registered location source; here it only signals readiness, posted
     * to the main looper so onReady runs on the UI thread after this call returns.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {//Ensure call in main thread
            @Override
            public void run() {
                if (mapReadyListener != null) {
                    mapReadyListener.onReady();
                }
            }
        });

    }


    @Override
    public void deactivate() {
    }

    @Override
    public void setEndPoint(double latitude, double longitude) {

        // Same camera move as moveTo: converted to GCJ-02, default zoom, bearing and tilt 0.
        double []out2 = new double[2];
        CoordinateConverter.wgs84ToGcj02(latitude,longitude,out2);
        LatLng latLng = new LatLng(out2[0],out2[1]);

        CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(MapPreferences.defaultZoom)
                .bearing(0)
                .tilt(0)
                .build();
        aMap.moveCamera(CameraUpdateFactory
                .newCameraPosition(position));
    }

    @Override
    public void setInfoWindowAdapter(MapController.InfoWindowAdapter adapter) {
        this.infoWindowProvider = adapter;
    }

    @Override
    public void clearMap() {
        // aMap.clear() takes every overlay off the map, track lines included; the cluster items
        // and the hidden-marker list are then emptied so clustering and findPoints start from
        // nothing.
        aMap.clear();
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
    public void setMapType(int type) {
        if (aMap != null) {
            // 0 normal, 1 satellite, 2 night, 3 navigation; any other value leaves the current
            // type.
            switch (type) {
                case 0:
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    aMap.setMapType(AMap.MAP_TYPE_NIGHT);
                    break;
                case 3:
                    aMap.setMapType(AMap.MAP_TYPE_NAVI);
                    break;
            }
        }
    }

    /**
     * 搜尋與指定位置在螢幕上距離 70 像素內的 Marker 位置
     */
    @Override
    public ArrayList<Pair<Double, Double>> findPoints(double centerLatitude, double centerLongitude) {
        // The center is the popup's point, already on the map (GCJ-02); the markers hold WGS-84,
        // so each is converted before the distance is measured.
        double []out = new double[2];
        ArrayList<Pair<Double, Double>> points = new ArrayList<Pair<Double, Double>>();
        if (aMap != null) {
            Projection prj = aMap.getProjection();

            // Every marker is converted and projected on each call, so the 70 px reach follows the
            // current zoom: zoomed out, the same radius covers more ground.
            for (Marker po : markers) {
                LatLng markerPoint = po.getPosition();
                LatLng current = new LatLng(centerLatitude, centerLongitude);
                CoordinateConverter.wgs84ToGcj02(markerPoint.latitude, markerPoint.longitude, out);
                Point current_t = prj.toScreenLocation(current);
                Point marker_t = prj.toScreenLocation(new LatLng(out[0], out[1]));
                double x = Math.pow(current_t.x - marker_t.x, 2);
                double y = Math.pow(current_t.y - marker_t.y, 2);
                double distances = Math.sqrt(x + y);
                // Inclusive: a marker offset by 42 px and 56 px lies exactly 70 px away (42*42 +
                // 56*56 = 4900) and is kept.
                if (distances <= 70) {
                    points.add(new Pair<Double, Double>(markerPoint.latitude, markerPoint.longitude));
                }
            }
        }
        return points;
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

    /**
     * Reruns clustering over the current items; true means it ran, false that the map or cluster
     * manager is missing.
     */
    @Override
    public boolean isTracking() {
        if (aMap == null || clusterManager == null)
            return false;
        clusterManager.cluster();
        return true;
    }
}
