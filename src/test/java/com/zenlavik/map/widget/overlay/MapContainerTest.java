package com.zenlavik.map.widget.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.zenlavik.map.MapPreferences;
import com.zenlavik.map.geo.CoordinateConverter;
import com.zenlavik.map.widget.listener.ActivateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapContainerTest {

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void fileMapClustersItemsAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapContainer<String> container = new MapContainer<>(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(600, 600));
        MapPreferences.defaultZoom = 10f;
        final boolean[] ready = {false};
        container.attachController(new MapContainer.MapBuilder(activity, null).setMode(1), new ActivateCallback() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0]);

        final List<List<String>> filtered = new ArrayList<>();
        container.controller.setDataFilter(new MapController.DataFilter<String>() {
            @Override
            public boolean filter(ArrayList<String> mediaList) {
                filtered.add(mediaList);
                return false;
            }
        });
        // two files a few metres apart, a third across the region (outside China: no datum shift)
        container.selectItem(48.85800, 2.29450, "A.MP4");
        container.selectItem(48.85805, 2.29455, "B.MP4");
        container.selectItem(48.86060, 2.60000, "C.JPG");
        container.isTracking();
        container.moveTo(48.8590, 2.4500, 0);
        shadowOf(Looper.getMainLooper()).idle();

        TextureMapView mapView = (TextureMapView) container.getChildAt(0);
        Point group = mapView.getMap().getProjection().toScreenLocation(new LatLng(48.85800, 2.29450));
        Point single = mapView.getMap().getProjection().toScreenLocation(new LatLng(48.86060, 2.60000));
        tap(mapView, group.x, group.y);
        tap(mapView, single.x, single.y);
        assertEquals(Arrays.asList(Arrays.asList("A.MP4", "B.MP4"), Arrays.asList("C.JPG")), filtered);
        // the popup stands at the tapped file, and the files near it are found by their positions
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(Arrays.asList(Pair.create(48.86060, 2.60000)), container.findPoints(48.86060, 2.60000));
        assertEquals(2, container.findPoints(48.85800, 2.29450).size());

        // the video strip below the map reports the item tapped
        final List<Integer> clicked = new ArrayList<>();
        container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });
        container.videoList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, filtered.get(0)));
        container.listContainer.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        tap(container.videoList, container.videoList.getChildAt(1).getLeft() + 5, 10);
        assertEquals(Arrays.asList(1), clicked);
    }

    @Test
    public void onGoogleMapsATrackStaysOnTheMapThatMovesToItsStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapContainer<String> container = new MapContainer<>(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(600, 600));
        MapPreferences.defaultZoom = 15f;
        container.attachController(new MapContainer.MapBuilder(activity, null).setMode(0), null);
        shadowOf(Looper.getMainLooper()).idle();
        // as the trip map does: the day's track, then the map moves to its first point
        ArrayList<Location> track = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Location point = new Location("gps");
            point.setLatitude(48.858);
            point.setLongitude(2.2945 + i * 0.001);
            point.setTime(i * 10_000L);
            track.add(point);
        }
        container.drawTrack(track);
        container.moveTo(48.858, 2.2945, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shot = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        container.getChildAt(0).draw(new Canvas(shot));
        // the red line runs east from the centre
        assertEquals(Color.RED, shot.getPixel(310, 300));
    }

    @Test
    public void inTaiwanAFileSitsOnTheShiftedMapAndIsFoundAtItsPopup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MapContainer<String> container = new MapContainer<>(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(600, 600));
        MapPreferences.defaultZoom = 17f;
        container.attachController(new MapContainer.MapBuilder(activity, null).setMode(1), null);
        // as MapFileView does: the files at the popup's point are looked up by their positions
        final List<Pair<Double, Double>> found = new ArrayList<>();
        container.setPopwindowDisplayListener(new MapListener() {
            @Override
            public void onRouteStart(double latitude, double longitude) {
                found.addAll(container.findPoints(latitude, longitude));
            }

            @Override
            public void onPopupPositionChanged(MediaPopup tv, double latitude, double longitude) {
            }
        });
        container.selectItem(25.03000, 121.50000, "A.JPG");
        container.isTracking();
        container.moveTo(25.03000, 121.50000, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // AMap draws on GCJ-02, a few hundred px off the WGS-84 point at this zoom
        double[] shifted = new double[2];
        CoordinateConverter.wgs84ToGcj02(25.03000, 121.50000, shifted);
        TextureMapView mapView = (TextureMapView) container.getChildAt(0);
        Point file = mapView.getMap().getProjection().toScreenLocation(new LatLng(shifted[0], shifted[1]));
        tap(mapView, file.x, file.y);
        assertEquals(Arrays.asList(Pair.create(25.03000, 121.50000)), found);
    }
}
