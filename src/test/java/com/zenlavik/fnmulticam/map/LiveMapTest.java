/*
 * Robolectric test of the live screen's mini map and GPS logging, with native graphics so that
 * drawn pixels are real. fix feeds a location through the shadow LocationManager. The test
 * connects a local camera server, shows the mini map, starts recording and feeds three fixes. It
 * then checks that the map is centred on the last fix, that the trace between the fixes is drawn
 * red, that the logging notification is posted, and that LocationStore kept all three points.
 * MapsHost.newProcess runs before and after the test, so map objects and defaults don't carry
 * over.
 */
package com.zenlavik.fnmulticam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.data.TrackPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import camera.CameraServer;

/** GPS logging and the live screen's mini map: the phone's fixes are kept and, while recording, drawn as a trace. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraServer server;

    @Before
    public void newProcess() throws Exception {
        MapsHost.newProcess();
    }

    @After
    public void stop() throws Exception {
        // Every connected camera is disconnected, then the server is stopped and the map state
        // reset for the next test.
        for (CameraDevice camera : CameraDevice.getConnectedDevices()) {
            camera.startCapture(false);
        }
        server.stop();
        MapsHost.newProcess();
    }

    /** The phone's GPS reports a fix at 48.85 N, 2.35 + east E, driving east at 20 m/s. */
    private static void fix(double east, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35 + east);
        location.setSpeed(20f);
        location.setTime(time);
        // Elapsed realtime is the same time in nanoseconds, time × 1 000 000.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        Application app = RuntimeEnvironment.getApplication();
        // The shadow location manager delivers the fix; idling then lets the app handle it on the
        // main thread before fix returns.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMiniMapFollowsThePhoneAndDrawsTheTraceOfARecording() throws Exception {
        MainActivity activity = AppHost.startAtLive();
        // the stand-in camera, behind the licence check, connected as ConnectionDialog connects it
        server = new CameraServer(folder.newFolder("card"), 0);
        RemoteCameraHandler camera = AppHost.behindTheCheck(new RemoteCameraHandler(null, null, "127.0.0.1:" + server.getPort()));
        AppHost.connect(camera);
        // the map button shows the mini map
        assertTrue(activity.findViewById(R.id.img_map).isShown());
        activity.findViewById(R.id.img_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextureMapView map = MapsHost.find(activity.findViewById(R.id.rl_online).getRootView(), TextureMapView.class);
        assertTrue(map.isShown());

        // Uses wall-clock time as the first fix's time, and the range queried at the end is
        // counted from this same start.
        long start = System.currentTimeMillis();
        fix(0, start);
        ImageView record = activity.findViewById(R.id.img_action);
        record.performClick();
        // recording, and the button enabled again after the command (which the trace start follows on the main thread)
        AppHost.await(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.live_btn_video_recording && record.isEnabled());
        // two more fixes, two and a half minutes apart
        fix(0.04, start + 150_000L);
        fix(0.08, start + 300_000L);
        // The map follows the newest fix: 2.35 + 0.08 = 2.43.
        assertEquals(2.43, map.getMap().getCameraPosition().target.longitude, 1e-9);
        Bitmap shot = MapsHost.draw(map);
        for (int i = 0; i < 2; i++) {
            // Each segment joins two fixes 0.04 apart. Both ends share a latitude and so sit on
            // the same screen row, which puts the midpoint of the x values on row a.y on the
            // trace.
            Point a = map.getMap().getProjection().toScreenLocation(new LatLng(48.85, 2.35 + i * 0.04));
            Point b = map.getMap().getProjection().toScreenLocation(new LatLng(48.85, 2.35 + (i + 1) * 0.04));
            assertEquals(Color.RED, shot.getPixel((a.x + b.x) / 2, a.y));
        }

        // the app says it logs the position
        Notification logging = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(activity.getString(R.string.app_name), logging.extras.getString(Notification.EXTRA_TITLE));
        // The end bound is one millisecond past the last fix at start + 300 000, so that fix falls
        // inside the range.
        List<TrackPoint> kept = LocationStore.getInstance(RuntimeEnvironment.getApplication()).queryPoints(start, start + 300_001L, false);
        assertEquals(3, kept.size());
        // The third kept point is the last fix, at longitude 2.43.
        assertEquals(2.43, kept.get(2).getLongitude(), 1e-9);
    }
}
