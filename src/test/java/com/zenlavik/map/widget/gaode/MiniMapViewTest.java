/*
 * Builds a MiniMapView with map type 0 and tracking in a 400×400 activity and waits for its
 * engine's onReady. It then gives the view a start point and two positions. Checks on the
 * GoogleMap that the camera follows the last position, and on a native-graphics rendering that the
 * trace is drawn in red between consecutive points.
 */
package com.zenlavik.map.widget.gaode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.map.widget.listener.ActivateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniMapViewTest {

    @Test
    public void trackingMapFollowsPositionsAndDrawsTheTrace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MiniMapView view = new MiniMapView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        final boolean[] ready = {false};
        view.createMapEngine(new MiniMapView.Builder(activity, null).setMapType(0).enableTracking(), new ActivateCallback() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        // Runs the main looper so the engine can report ready before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0]);

        view.addStartPoint(48.8500, 2.3490);
        view.updateLocation(48.8510, 2.3500, false);
        view.updateLocation(48.8520, 2.3510, false);

        // The view's first child must be the MapView. getMapAsync hands the map over through the
        // main looper, hence the idle below.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) view.getChildAt(0)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.8520, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.3510, map[0].getCameraPosition().target.longitude, 1e-9);

        Bitmap shot = MapsHost.draw(view);
        Point a = map[0].getProjection().toScreenLocation(new LatLng(48.8500, 2.3490));
        Point b = map[0].getProjection().toScreenLocation(new LatLng(48.8510, 2.3500));
        Point c = map[0].getProjection().toScreenLocation(new LatLng(48.8520, 2.3510));
        // A pixel halfway between two points' screen positions tests the line joining them rather
        // than whatever is drawn at the points. Both positions come from the projection of the map
        // that was drawn, and integer division drops the half pixel.
        assertEquals(Color.RED, shot.getPixel((a.x + b.x) / 2, (a.y + b.y) / 2));
        assertEquals(Color.RED, shot.getPixel((b.x + c.x) / 2, (b.y + c.y) / 2));
    }
}
