/*
 * Static helpers shared by the map tests: resetting the map area's process-wide state, drawing a
 * view into a bitmap, tapping a view, and finding a descendant view by its type.
 */
package com.zenlavik.fnmulticam.map;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.map.MapPreferences;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.widget.gaode.MiniMapView;

import java.lang.reflect.Field;

/** For the maps tests: the map area's process-wide state starts as in a new process, and a test's stays its own. */
public class MapsHost {
    public static void newProcess() throws ReflectiveOperationException {
        // Each of these classes keeps a static field named instance, which is set to null through
        // reflection so the next test does not see the previous test's object. A class without
        // that field makes getDeclaredField throw.
        for (Class<?> type : new Class<?>[]{LocationStore.class, MapClientProxy.class, MapSettings.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Puts the default zoom and bearing statics back to 10, 16 and 0, since a test may change
        // them.
        MapPreferences.defaultZoom = 10f;
        MiniMapView.defaultZoom = 16f;
        MiniMapView.defaultBearing = 0f;
    }

    /** What the view shows, drawn as the screen would. */
    public static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so a view with zero width or height makes
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends a down and an up at the same point and time, then idles so the click's effects
        // have run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(View view, Class<T> type) {
        // Searches depth-first in child order, checking the view itself first, and returns the
        // first match; it returns null when nothing in the tree matches.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
