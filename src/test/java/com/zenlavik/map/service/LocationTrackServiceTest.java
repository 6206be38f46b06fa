/*
 * Binds LocationTrackService through the application as a client would and sets a LocationCallback
 * on the service taken from its LocalBinder. It then feeds two GPS fixes through Robolectric's
 * LocationManager shadow. Checks that each fix reaches the callback as a TrackPoint, that the
 * service keeps the last fix and a history, and that LocationStore holds the same points under the
 * same ids.
 */
package com.zenlavik.map.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.map.LocationCallback;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.data.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackServiceTest {

    /**
     * Builds a fix with no speed. Its wall-clock and elapsed-realtime stamps come from the same
     * milliseconds (times 1,000,000 for nanoseconds), so two fixes are the same interval apart on
     * either clock.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    @Test
    public void boundServiceLogsPhoneFixesAndHandsThemOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapsHost.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // bound as MapClientProxy binds it
        Intent intent = new Intent(app, LocationTrackService.class);
        // Robolectric's bindService does not create a service itself. The service is built and
        // created here, and its onBind binder is registered for the component, so the connection
        // below receives that binder.
        LocationTrackService created = Robolectric.buildService(LocationTrackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class), created.onBind(intent));
        final List<LocationTrackService> bound = new ArrayList<>();
        final List<TrackPoint> received = new ArrayList<>();
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                LocationTrackService service = ((LocationTrackService.LocalBinder) binder).getService();
                bound.add(service);
                service.setLocationCallback(new LocationCallback() {
                    @Override
                    public void onPositionChanged(double lat, double lng, TrackPoint point) {
                        received.add(point);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper; idling runs it, so the callback is set
        // before the first fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(25.0330, 121.5654, 1_000_000L));
        shadowOf(locationManager).simulateLocation(fix(25.0331, 121.5654, 1_002_000L));
        // Runs the looper so both simulated fixes reach the service's listener before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        LocationTrackService service = bound.get(0);
        assertEquals(2, received.size());
        assertEquals(25.0331, received.get(1).getLatitude(), 1e-9);
        // no speed in the fix: ~11.1 m over 2 s
        assertEquals(5.56, received.get(1).getSpeed(), 0.05);
        assertEquals(1_002_000L, service.getLastLocation().getTime());
        assertEquals(2, service.getLocationHistory().size());

        // The range 0 to 2,000,000 ms spans both fix times. The stored point's id equals the id of
        // the point the callback got, so the callback is handed the point as stored, id included.
        ArrayList<TrackPoint> stored = LocationStore.getInstance(app).queryPoints(0, 2_000_000L, false);
        assertEquals(2, stored.size());
        assertEquals(received.get(1).getPointId(), stored.get(1).getPointId());
        assertEquals(121.5654, stored.get(0).getLongitude(), 0);
    }
}
