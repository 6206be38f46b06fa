package com.amap.api.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's AMap: keeps the markers, polylines, camera position and listeners it is
 * given, draws them on its TextureMapView, and hands taps to the marker under them or to the map
 * click listener. A location source is activated at once; the positions it reports are the
 * my-location dot, which the camera follows in my-location type 2 (map follow) while the layer is
 * on. Camera moves are immediate; the map counts as loaded as soon as a listener asks.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;
    public static final int MAP_TYPE_NAVI = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private final View view;
    private final Runnable redraw;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.909, 116.397), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int myLocationType = 1;
    private Location myLocation;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    /**
     * Stored but never called, because this stub shows no info windows.
     */
    private OnInfoWindowClickListener infoWindowClickListener;

    AMap(final View view) {
        this.view = view;
        redraw = new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        };
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setLocationSource(LocationSource source) {
        if (source != null) {
            // The source is activated once, here, and deactivate is never called, even when the
            // layer is switched off; AMap activates it when the my-location layer is enabled and
            // deactivates it when the layer is disabled.
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    // Only type 2 moves the camera in this stub. In AMap, type 1 also centres the
                    // map once on the first fix, and type 3 follows the position while rotating
                    // the map.
                    if (myLocationEnabled && myLocationType == 2) {
                        moveCamera(new CameraUpdate(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
                                camera.zoom, camera.tilt, camera.bearing)));
                    }
                    view.invalidate();
                }
            });
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** 1 locate, 2 follow, 3 rotate. */
    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        clear(false);
    }

    public void clear(boolean keepMyLocation) {
        markers.clear();
        polylines.clear();
        if (!keepMyLocation) {
            myLocation = null;
        }
        view.invalidate();
    }

    /** Draws the map: a plain ground in the map type's colour, the polylines, the markers, then the my-location dot. */
    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(90, 110, 80)
                : mapType == MAP_TYPE_NIGHT ? Color.rgb(40, 44, 60) : Color.rgb(232, 228, 216));
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Polyline polyline : polylines) {
            List<Point> points = new ArrayList<>();
            for (LatLng point : polyline.getPoints()) {
                points.add(projection.toScreenLocation(point));
            }
            polyline.draw(canvas, points, paint);
        }
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                marker.draw(canvas, projection.toScreenLocation(marker.getPosition()), paint);
            }
        }
        if (myLocationEnabled && myLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(point.x, point.y, 12, paint);
        }
    }

    /** A tap goes to the topmost visible marker under it, else to the map click listener. */
    void tap(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.bounds(projection.toScreenLocation(marker.getPosition())).contains(x, y)) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored, so returning false shows no info
                    // window, unlike AMap, which then shows the marker's info window.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }
}
