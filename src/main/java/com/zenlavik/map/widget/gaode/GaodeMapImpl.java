/*
 * Runs an AMap map inside a TextureMapView as a MapEngine. Each coordinate passed in is converted
 * from WGS-84 to GCJ-02 before the map uses it to move the camera, place start, end and location
 * markers, or extend a drawn trace. The instance is also the map's LocationSource: activate stores
 * the listener that updateLocation, moveCamera and setupMap push synthetic locations into, and
 * posts the ready callback to the main thread. Route state lives in trackStarted, trackOptions and
 * routeOptions: onRouteStart opens a trace when tracking is enabled, updateLocation extends it,
 * and addEndPoint closes it.
 */
package com.zenlavik.map.widget.gaode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.geo.CoordinateConverter;
import com.zenlavik.map.R;
import com.zenlavik.map.widget.listener.ActivateCallback;

import java.util.List;

public class GaodeMapImpl extends MapEngine implements AMap.OnCameraChangeListener, AMap.OnMapClickListener, LocationSource {

    /**
     * Obtained from the TextureMapView in initMap; the drawing methods check it for null before
     * use.
     */
    private AMap aMap;
    /**
     * Created lazily by moveCamera through addLocationMarker, and reset to null by refreshLocation
     * after the map is cleared, so the next camera move creates it again.
     */
    private Marker locationMarker = null;
    private Context context;
    /**
     * Chooses between the two updateLocation paths: true extends the trace, false recenters the
     * camera through moveWhenLoaded. It also gates addLocationMarker and the polyline setup in
     * onRouteStart and addEndPoint.
     */
    private boolean trackEnabled = false;
    private MapViewListener controller;
    /**
     * Both bitmaps come from the icons in setBitmaps; being non-null only gates addLocationMarker
     * and addMapMarker, which draw other bitmaps.
     */
    private Bitmap startBitmap = null;
    private Bitmap endBitmap = null;
    private boolean hasStartPoint = false;
    private boolean hasEndPoint = false;
    /**
     * Holds the most recent marker made by addLocationMarker or addEndPoint.
     */
    private Marker pointMarker = null;
    /**
     * Last position received, already in GCJ-02; setBearing recenters the camera on it.
     */
    private com.amap.api.maps.model.LatLng currentLatLng;
    private ActivateCallback activateCallback;
    /**
     * True between onRouteStart and addEndPoint; refreshLocation uses it to redraw the start
     * marker after clearing the map.
     */
    private boolean trackStarted = false;
    /**
     * Non-null only from onRouteStart in track mode until addEndPoint. Each tracked update adds a
     * point and draws another polyline holding every point so far.
     */
    private PolylineOptions trackOptions;
    /**
     * Created by addEndPoint in track mode and set back to null by onRouteStart.
     */
    private PolylineOptions routeOptions;
    /**
     * Set by setMoveMode to 0, 1 or 2. Only mode 2 makes updateLocation copy the camera bearing
     * into the reported location and lets setBearing rotate the camera.
     */
    private int locationMode;
    /**
     * Given by the map through activate and cleared by deactivate; synthetic AMapLocation objects
     * pushed into it move the map's location layer.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Initial camera, built in setupMap's map-loaded callback.
     */
    private CameraPosition cameraPosition;

    /**
     * Converts the WGS-84 start point to GCJ-02, keeps it as currentLatLng and builds the map
     * around it. The map is a TextureMapView added straight into the container, not a fragment.
     */
    private GaodeMapImpl(Context context, android.app.FragmentManager fragmentManager, ViewGroup container, MiniMapView.MapIcons icons,
                         LatLng latLng, boolean track) {
        this.context = context;
        double[] target = new double[2];
        // Fills target with latitude at index 0 and longitude at index 1, the order the LatLng
        // below reads them.
        CoordinateConverter.wgs84ToGcj02(latLng.latitude, latLng.longitude, target);
        this.currentLatLng = new com.amap.api.maps.model.LatLng(target[0], target[1]);
        setBitmaps(icons);
        initMap(container, this.currentLatLng);
        this.trackEnabled = track;
    }

    /**
     * Same steps as the framework FragmentManager constructor, for the support-library
     * FragmentManager; the RemoteException it declares is caught by create.
     */
    private GaodeMapImpl(Context context, android.support.v4.app.FragmentManager fragmentManager, ViewGroup container, MiniMapView.MapIcons icons,
                         LatLng latLng, boolean track) throws RemoteException {
        this.context = context;
        double[] target = new double[2];
        CoordinateConverter.wgs84ToGcj02(latLng.latitude, latLng.longitude, target);
        this.currentLatLng = new com.amap.api.maps.model.LatLng(target[0], target[1]);
        setBitmaps(icons);
        initMap(container, this.currentLatLng);
        this.trackEnabled = track;
    }

    /**
     * Constructs directly, so any exception thrown while building the map reaches the caller.
     */
    public static MapEngine create(Context context,
                                   android.app.FragmentManager fragmentManager,
                                   ViewGroup container, MiniMapView.MapIcons icons,
                                   LatLng latLng, boolean track) {
        return new GaodeMapImpl(context, fragmentManager, container, icons, latLng, track);
    }

    /**
     * Returns null instead of throwing when construction fails with IllegalStateException or
     * RemoteException, so callers must check the result.
     */
    public static MapEngine create(Context context,
                                   android.support.v4.app.FragmentManager fragmentManager,
                                   ViewGroup container, MiniMapView.MapIcons icons,
                                   LatLng latLng, boolean track) {
        MapEngine gaodeMap = null;
        try {
            gaodeMap = new GaodeMapImpl(context, fragmentManager, container, icons, latLng, track);
        } catch (IllegalStateException e) {
            Log.e("GaodeMapImpl", "error occurs when creating gaode map");
        } catch (RemoteException e) {
            Log.e("GaodeMapImpl", "error occurs when creating gaode map");
            e.printStackTrace();
        }
        return gaodeMap;
    }

    /**
     * Subclasses TextureMapView so its lifecycle follows window attachment: onCreate and onResume
     * run on attach, and onPause and onDestroy on detach, with no activity or fragment forwarding
     * callbacks.
     */
    private void initMap(ViewGroup container, final com.amap.api.maps.model.LatLng currentPosition) {
        TextureMapView mapView = new TextureMapView(container.getContext()) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                this.onCreate(null);
                onResume();
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onPause();
                super.onDestroy();
                super.onDetachedFromWindow();
            }
        };
        // Index 0 places the map below any views already in the container, so they draw on top of
        // it.
        container.addView(mapView, 0);
        this.aMap = mapView.getMap();
        setupMap(currentPosition);
    }

    /**
     * Tracking path: moves the location marker, reports the position to the location layer, then
     * extends the trace. In locationMode 2 the reported bearing is the camera's current bearing,
     * not the bearing argument.
     */
    private void updateLocation(com.amap.api.maps.model.LatLng currentPosition, double bearing, boolean isTracking, boolean isTurning) {
        if(aMap != null) {
            if(locationMarker != null) {
                locationMarker.setPosition(currentPosition);
            }
            CameraPosition cameraPosition = aMap.getCameraPosition();

            Location location = new Location("");
            location.setLatitude(currentPosition.latitude);
            location.setLongitude(currentPosition.longitude);
            if(locationMode == 2) {
                location.setBearing(cameraPosition.bearing);
            }
            AMapLocation aMapLocation = new AMapLocation(location);
            if(locationListener != null) {
                locationListener.onLocationChanged(aMapLocation);
            }
            // For example, after onRouteStart at A and updates at B and C, this draws a polyline
            // A-B-C in addition to the earlier A and A-B ones.
            if(trackOptions != null) {
                trackOptions.add(currentPosition);
                aMap.addPolyline(trackOptions);
            }
        }
    }

    /**
     * Moves the camera now and again once the map finishes loading, so a move made before the map
     * has loaded still takes effect.
     */
    private void moveWhenLoaded(final com.amap.api.maps.model.LatLng currentPosition, final boolean isTurning) {
        if(aMap != null) {
            aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    moveCamera(currentPosition, isTurning);
                }
            });
            moveCamera(currentPosition, isTurning);
        }
    }

    private void setBitmaps(MiniMapView.MapIcons icons) {
        this.startBitmap = icons.currentIcon;
        this.endBitmap = icons.mapIcon;
    }

    /**
     * Route style: MiniMapView.routeColor at width 7, the same pair drawTrack uses.
     */
    private PolylineOptions createRouteOptions() {
        PolylineOptions options = new PolylineOptions();
        options.color(MiniMapView.routeColor);
        options.width(7);
        return options;
    }

    /**
     * Registers this object as location source, camera listener and click listener. Once the map
     * loads, it sets the camera to the start point at tilt 10, then hides the zoom controls and
     * pushes the start point to the location layer. The last step requires locationListener to
     * have been supplied by activate by then.
     */
    private void setupMap(final com.amap.api.maps.model.LatLng currentPosition) {
        this.aMap.setLocationSource(this);
        this.aMap.setOnCameraChangeListener(this);
        this.aMap.setOnMapClickListener(this);
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                cameraPosition = new CameraPosition.Builder()
                        .target(currentPosition)
                        .zoom(MiniMapView.defaultZoom)
                        .bearing(0)
                        .tilt(10)
                        .build();
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
        this.aMap.setMyLocationEnabled(true);
        this.aMap.setMyLocationType(2);
        UiSettings uiSettings = this.aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        Location location = new Location("");
        location.setLatitude(currentPosition.latitude);
        location.setLongitude(currentPosition.longitude);
        AMapLocation aMapLocation = new AMapLocation(location);
        locationListener.onLocationChanged(aMapLocation);
    }

    /**
     * When not turning, centers the camera on the new position. When turning, it keeps the
     * camera's current target and only resets zoom and bearing from the MiniMapView defaults, with
     * tilt 0. In both cases the location layer and location marker move to the new position.
     */
    private void moveCamera(com.amap.api.maps.model.LatLng currentPosition, boolean isTurning) {
        CameraPosition cameraPosition;
        if(!isTurning) {
            cameraPosition = new CameraPosition.Builder().target(currentPosition).zoom(MiniMapView.defaultZoom).bearing(MiniMapView.defaultBearing).tilt(0).build();
        }  else {
            com.amap.api.maps.model.LatLng target = aMap.getCameraPosition().target;
            cameraPosition = new CameraPosition.Builder().target(target).zoom(MiniMapView.defaultZoom).bearing(MiniMapView.defaultBearing).tilt(0).build();
        }
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Pushes a location only when the map's my-location layer is enabled and a listener is
        // active.
        if(locationListener != null) {
            if(aMap.isMyLocationEnabled()) {
                aMap.setMyLocationType(2);
                Location location = new Location("");
                location.setLatitude(currentPosition.latitude);
                location.setLongitude(currentPosition.longitude);
                AMapLocation aMapLocation = new AMapLocation(location);
                locationListener.onLocationChanged(aMapLocation);
            }
        }
        // addLocationMarker returns null without a start bitmap or outside track mode, so this
        // branch is tried again on every move.
        if (locationMarker == null) {
            locationMarker = addLocationMarker(currentPosition);
        } else {
            locationMarker.setPosition(currentPosition);
        }
    }

    /**
     * Live trace style: red at width 7, matching drawPolyline.
     */
    private PolylineOptions createTraceOptions() {
        PolylineOptions options = new PolylineOptions();
        options.color(Color.RED);
        options.width(7);
        return options;
    }

    /**
     * Draws the bundled current-location drawable, not startBitmap, which only has to be non-null.
     * The marker is draggable. It returns null and adds nothing unless trackEnabled is set.
     */
    public Marker addLocationMarker(com.amap.api.maps.model.LatLng currentPosition) {
        Marker marker = null;
        if (this.startBitmap != null && trackEnabled) {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.minimap_current_location);
            marker = aMap.addMarker(new MarkerOptions()
                    .position(currentPosition)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .draggable(true).title("currentPosition"));
            pointMarker = marker;
        }
        return marker;
    }

    @Override
    public void onRouteStart(double latitude, double longitude) {
        if(aMap != null) {
            trackStarted = true;
            double [] target = new double[2];
            CoordinateConverter.wgs84ToGcj02(latitude, longitude, target);
            latitude = target[0];
            longitude = target[1];
            com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(latitude, longitude);
            aMap.addMarker(new MarkerOptions().position(latLng).
                    icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.start_pointer))));
            if(trackEnabled) {
                trackOptions = createTraceOptions();
                trackOptions.add(latLng);
                aMap.addPolyline(trackOptions);
                routeOptions = null;
            }
        }
    }

    @Override
    public void updateLocation(double currentLat, double currentLng, double bearing, boolean isTracking, boolean isTurning) {
        double[] location = new double[2];
        CoordinateConverter.wgs84ToGcj02(currentLat, currentLng, location);
        currentLat = location[0];
        currentLng = location[1];
        com.amap.api.maps.model.LatLng currentPosition = new com.amap.api.maps.model.LatLng(currentLat, currentLng);
        this.currentLatLng = currentPosition;
        if(aMap != null) {
            if(trackEnabled) {
                updateLocation(currentPosition, bearing, isTracking, isTurning);
            } else {
                moveWhenLoaded(currentPosition, isTurning);
            }
        }
    }

    @Override
    public void addMapMarker(double lat, double lng, Bitmap tag) {
        if(aMap != null && this.endBitmap != null) {
            double [] location = new double[2];
            CoordinateConverter.wgs84ToGcj02(lat, lng, location);
            lat = location[0];
            lng = location[1];
            if(tag != null) {
                aMap.addMarker(new MarkerOptions().position(new com.amap.api.maps.model.LatLng(lat, lng))
                        .icon(BitmapDescriptorFactory.fromBitmap(tag)));
            }
        }
    }

    @Override
    public void setMapType(int mode) {
        if(aMap != null) {
            switch(mode) {
                case 0:
                    aMap.setMapType(1);
                    break;
                case 1:
                    aMap.setMapType(2);
                    break;
                case 2:
                    aMap.setMapType(3);
                    break;
                case 3:
                    aMap.setMapType(4);
                    break;
            }
        }
    }

    @Override
    public void refreshLocation(Location location) {
        if(aMap != null) {
            aMap.clear(true);
            if(location != null) {
                if (trackStarted) {
                    onRouteStart(location.getLatitude(), location.getLongitude());
                }
            }
            locationMarker = null;
        }
    }

    @Override
    public void setReadyListener(ActivateCallback callback) {
        activateCallback = callback;
    }

    @Override
    public void setMapViewListener(MapViewListener listener) {
        controller = listener;
    }

    @Override
    public void drawPolyline(@NonNull List<TrackPoint> latLngs) {
        if (aMap == null || latLngs.isEmpty()) return;
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < latLngs.size(); i++) {
            double lat = latLngs.get(i).getLatitude();
            double lng = latLngs.get(i).getLongitude();
            double[] location = new double[2];
            CoordinateConverter.wgs84ToGcj02(lat, lng, location);
            lat = location[0];
            lng = location[1];
            polylineOptions.add(new com.amap.api.maps.model.LatLng(lat, lng));
        }
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        aMap.addPolyline(polylineOptions);
    }


    @Override
    public boolean isTracking() {
        return trackEnabled;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        this.locationListener = onLocationChangedListener;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if(activateCallback != null) {
                    activateCallback.onReady();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void addEndPoint(double latitude, double longitude) {
        if(aMap != null) {
            trackStarted = false;
            double [] target = new double[2];
            CoordinateConverter.wgs84ToGcj02(latitude, longitude, target);
            latitude = target[0];
            longitude = target[1];
            com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(latitude, longitude);
            this.pointMarker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.end_pointer))));
            if(trackEnabled) {
                trackOptions = null;
                routeOptions = createRouteOptions();
            }
        }
    }

    @Override
    public void setMoveMode(int mode) {
        switch(mode) {
            case 0:
                locationMode = 0;
                aMap.setMyLocationType(1);
                break;
            case 1:
                locationMode = 1;
                aMap.setMyLocationType(2);
                break;
            case 2:
                locationMode = 2;
                break;
        }
    }

    @Override
    public void drawTrack(@NonNull List<Location> latLngs) {
        if (aMap == null || latLngs.isEmpty()) return;
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < latLngs.size(); i++) {
            double lat = latLngs.get(i).getLatitude();
            double lng = latLngs.get(i).getLongitude();
            double[] location = new double[2];
            CoordinateConverter.wgs84ToGcj02(lat, lng, location);
            lat = location[0];
            lng = location[1];
            polylineOptions.add(new com.amap.api.maps.model.LatLng(lat, lng));
        }
        polylineOptions.width(7);
        polylineOptions.color(MiniMapView.routeColor);
        aMap.addPolyline(polylineOptions);
    }

    @Override
    public void setBearing(int bearing) {
        // only location mode 2 rotates the camera with the bearing
        if(locationMode == 2) {
            // Storing the bearing as the shared default keeps it in later moveCamera calls. The
            // camera recenters on currentLatLng at the shared default zoom.
            MiniMapView.defaultBearing = bearing;
            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLatLng).zoom(MiniMapView.defaultZoom).bearing(bearing).build();
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void deactivate() {
        this.locationListener = null;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        MiniMapView.defaultZoom = cameraPosition.zoom;
        MiniMapView.defaultBearing = cameraPosition.bearing;
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

    }

    @Override
    public void onMapClick(com.amap.api.maps.model.LatLng latLng) {
        if(controller != null) {
            controller.onMapClicked();
        }
    }
}
