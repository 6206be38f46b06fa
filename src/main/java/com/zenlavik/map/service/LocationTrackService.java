/*
 * Receives GPS fixes from the system LocationManager between onCreate and onDestroy. Each fix
 * passes through onLocationChanged in a fixed order: derive a speed, store the point and get its
 * id, update the last location and history, then notify the one callback. Clients reach the
 * service through LocalBinder.getService and read its state through the getters.
 */
package com.zenlavik.map.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import com.zenlavik.common.Logger;
import com.zenlavik.map.LocationCallback;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bound service that logs the phone's GPS fixes while a client is bound: each fix is stored in
 * LocationStore, becomes the last location, joins the in-memory history and goes to the callback.
 * A fix without speed gets the speed from the distance to the previous fix.
 */
public class LocationTrackService extends Service implements LocationListener {
    private final IBinder binder = new LocalBinder();
    /**
     * Gains one entry per fix and is never trimmed; getLocationHistory returns this same list, not
     * a copy.
     */
    private final List<Location> history = new ArrayList<>();
    private LocationManager locationManager;
    private LocationStore store;
    private LocationCallback callback;
    private Location lastLocation;

    public class LocalBinder extends Binder {
        public LocationTrackService getService() {
            return LocationTrackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = LocationStore.getInstance(getApplicationContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for at most one update about every 1000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // A missing permission or an absent GPS provider is only logged; the service then runs
            // without fixes.
            Logger.e("LocationTrackService", "no GPS updates: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    public void setLocationCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public Collection<Location> getLocationHistory() {
        return history;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A missing speed is derived from the previous fix using the gap between the fix times in
        // milliseconds; the first fix takes getSpeed as it is.
        float speed = location.hasSpeed() || lastLocation == null ? location.getSpeed()
                : (float) GeoUtils.calculateSpeed(lastLocation, location, location.getTime() - lastLocation.getTime());
        // The argument order differs from TrackPoint below: here bearing and speed come before
        // time.
        long id = store.insertPoint(location.getLongitude(), location.getLatitude(), location.getBearing(), speed, location.getTime(), null);
        // Set only after the speed step, which needs the previous fix.
        lastLocation = location;
        history.add(location);
        if (callback != null) {
            // Carries the id from insertPoint, so the callback's point matches the stored row.
            callback.onPositionChanged(location.getLatitude(), location.getLongitude(),
                    new TrackPoint(id, location.getLongitude(), location.getLatitude(), location.getTime(), location.getBearing(), speed, null));
        }
    }
}
