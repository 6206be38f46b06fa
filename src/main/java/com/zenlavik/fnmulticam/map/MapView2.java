package com.zenlavik.fnmulticam.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.error.MapException;
import com.zenlavik.map.widget.gaode.MapViewListener;
import com.zenlavik.map.widget.gaode.MiniMapView;
import com.zenlavik.map.widget.listener.ActivateCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A map widget wrapper for the live and preview styles that draws the current position, photo
 * markers and recorded track segments. It builds a MiniMapView centred on the last GPS fix from
 * MapClientProxy and marks itself ready when the map engine reports back. Snapshots and track
 * start and end fixes are kept in static lists guarded by one lock, so they outlive any single
 * view. reloadCacheTrack redraws them by matching those fixes against the GPS history. startTrack
 * opens a track and endTrack closes it, and only closed tracks are redrawn.
 */
public class MapView2 extends RelativeLayout {

    private static final Object lock = new Object();
    /**
     * Shared by every MapView2; each entry is {Location, Bitmap}, capped at the ten most recent.
     */
    private static ArrayList<Object[]> cachedSnapshots = new ArrayList<>();
    /**
     * Each entry is {start Location, end Location}; the end stays null until endTrack fills it.
     */
    private static ArrayList<Object[]> cachedTracks = new ArrayList<>();

    /**
     * The track this view opened with startTrack and has not yet ended; the same array is also
     * held in cachedTracks.
     */
    private Object[] pendingTrack;
    private Activity activity;
    private MiniMapView mapWidget;
    public enum Style {
        STYLE_LIVE, STYLE_PREVIEW
    }

    public interface OnMapReadyListener {
        void onMapReady(MapView2 view);
    }

    private OnMapReadyListener readyListener;
    private boolean mapReady = false;
    private int mapType;
    private Style style;
    private MapClient locationProvider;


    public MapView2(Context context, Style style) {
        super(context);
        // The context must be an Activity, and setupMap further needs it to be a FragmentActivity.
        this.activity = (Activity) context;
        this.style = style;
        init(context);
    }

    private void init(Context context) {
        // With maps disabled no widget is created and mapWidget stays null; setOnMapViewListener
        // is the one method that checks for that.
        if (AppConfig.mapEnabled) {
            mapType = MapSettings.getInstance(activity.getApplication()).get(MapSettings.SettingKey.MAP_TYPE, 0);
            mapWidget = new MiniMapView(context);
            mapWidget.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.addView(mapWidget);
            setupMap();
        }
    }

    private void setupMap() {
        mapType = MapSettings.getInstance(activity.getApplication()).get(MapSettings.SettingKey.MAP_TYPE, 0);
        MiniMapView.Builder builder = new MiniMapView.Builder(getContext(), ((FragmentActivity) activity).getSupportFragmentManager()).setMapType(this.mapType);
        if (style == Style.STYLE_LIVE) {
            // Only the live style enables tracking on the builder.
            builder.enableTracking();
        }
        locationProvider = MapClientProxy.getInstance(activity.getApplication());
        // Without a fix yet, or with a map type other than 0 or 1, no default position is passed
        // to the builder.
        Location location = locationProvider.getLastLocation();
        if (location != null) {
            // map type 0 takes Google coordinates, map type 1 takes AMap coordinates
            if (this.mapType == 0) {
                builder.setDefaultPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else if (this.mapType == 1) {
                builder.setAmapPosition(new com.amap.api.maps.model.LatLng(location.getLatitude(), location.getLongitude()));
            }
        }

        try {
            mapWidget.createMapEngine(builder, new ActivateCallback() {
                @Override
                public void onReady() {
                    // A listener registered after this point is never called, so late callers must
                    // check isMapReady instead.
                    mapReady = true;
                    if (readyListener != null) {
                        readyListener.onMapReady(MapView2.this);
                    }
                }
            });
        } catch (MapException e) {
            // A MapException is only printed, and mapReady stays false.
            e.printStackTrace();
        }
    }

    public void setCenter(double lat, double lng) {
        mapWidget.addStartPoint(lat, lng);
    }


    public void moveCamera(double lat, double lng, boolean isAnimate) {
        mapWidget.updateLocation(lat, lng, isAnimate);
    }

    /**
     * Nothing is drawn or cached without a fix. Adding an eleventh snapshot drops the oldest, so
     * reloadCacheTrack redraws at most ten.
     */
    public void recordSnapshot(Bitmap bitmap) {
        Location location = locationProvider.getLastLocation();
        if (location != null) {
            mapWidget.addMapMarker(location.getLatitude(), location.getLongitude(), bitmap);
            Object[] snapshotOfMap = new Object[]{location, bitmap};
            synchronized (lock) {
                cachedSnapshots.add(snapshotOfMap);
                if (cachedSnapshots.size() > 10) {
                    cachedSnapshots.remove(0);
                }
            }
        }
    }

    public void drawTrack(List<TrackPoint> points) {
        mapWidget.drawPolyline(points);
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void startTrack() {
        Location location = locationProvider.getLastLocation();
        if (location != null) {
            mapWidget.addStartPoint(location.getLatitude(), location.getLongitude());

            synchronized (lock) {
                // A second startTrack before endTrack discards the open track by removing the last
                // cached entry. For example, [A, open B] becomes [A, new C] when no other view
                // appended in between, so B is never redrawn.
                if (pendingTrack != null) {
                    if (cachedTracks.size() > 0) {
                        cachedTracks.remove(cachedTracks.size() - 1);
                    }
                    pendingTrack = null;
                }
                pendingTrack = new Object[2];
                cachedTracks.add(pendingTrack);
                pendingTrack[0] = location;
            }
        }
    }

    public void setTrackPoint(double lat, double lng){
        mapWidget.addEndPoint(lat, lng);
    }

    public void endTrack() {
        Location location = locationProvider.getLastLocation();
        if (location != null) {
            mapWidget.addEndPoint(location.getLatitude(), location.getLongitude());

            synchronized (lock) {
                // Without an open track only the end marker is drawn, and nothing is cached.
                if (pendingTrack != null) {
                    pendingTrack[1] = location;
                    pendingTrack = null;
                }
            }
        }
    }

    public void jumpTo(double lat, double lng){
        mapWidget.updateLocation(lat, lng, false);
    }

    public void clearTrack() {
        synchronized (lock) {
            // Snapshots are dropped together with tracks; an open track is kept so that a later
            // endTrack can still close it.
            cachedTracks.clear();
            cachedSnapshots.clear();
            if (pendingTrack != null) {
                cachedTracks.add(pendingTrack);
            }
        }
        mapWidget.refreshLocation(null);
        reloadCacheTrack();
    }

    public void clearLocation() {
        mapWidget.refreshLocation(null);
    }

    public void reloadCacheTrack() {
        long start = System.currentTimeMillis();
        synchronized (lock) {
            for (Object[] snapshot : cachedSnapshots) {
                Location location = (Location) snapshot[0];
                Bitmap bitmap = (Bitmap) snapshot[1];
                mapWidget.addMapMarker(location.getLatitude(), location.getLongitude(), bitmap);
            }

            // One cursor walks the history for all tracks, so tracks are found only if they appear
            // in the same order as in the history.
            List<Location> history = locationProvider.getLocationHistory();
            int searchStartPoint = 0;
            for (Object[] track : cachedTracks) {
                Location startPoint = (Location) track[0];
                Location endPoint = (Location) track[1];
                // Open tracks, which have no end yet, are skipped.
                if (startPoint == null || endPoint == null) {
                    continue;
                }

                List<Location> locations = null;
                // For example, with history [a,b,c,d,e] and track (b,d), b starts a fresh list, c
                // and d are added, and d breaks the loop, giving [c,d]; the start fix itself is
                // left out. The break leaves the cursor on d, so the next track searches from d.
                // If the end never appears, the list runs to the end of the history and later
                // tracks find nothing. A repeated start fix restarts the list.
                for (; searchStartPoint < history.size(); searchStartPoint++) {
                    Location location = history.get(searchStartPoint);
                    if (startPoint.equals(location)) {
                        locations = new ArrayList<>();
                        continue;
                    }

                    if (locations != null) {
                        locations.add(location);

                        if (endPoint.equals(location)) {
                            break;
                        }
                    }

                }

                // A track whose start fix is not in the history is not drawn.
                if (locations != null) {
                    mapWidget.addStartPoint(startPoint.getLatitude(), startPoint.getLongitude());
                    mapWidget.addEndPoint(endPoint.getLatitude(), endPoint.getLongitude());
                    mapWidget.drawTrack(locations);
                }
            }
        }
        long end = System.currentTimeMillis();
        Log.d("FNMapView", "[Performance] take " + (end - start) + "ms to reloadCacheTrack");
    }


    public void setMyLocationType(int type) {
        mapWidget.setMyLocationType(type);
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        this.readyListener = listener;
    }

    public void setOnMapViewListener(MapViewListener listener){
        if(mapWidget!=null){
            mapWidget.setOnMapViewListener(listener);
        }
    }

}
