/*
 * Tests the browser's map mode with photos whose times match points written into LocationStore, so
 * the browser attaches track points to them. MapsHost.newProcess resets map state around each
 * test. The test opens the app folder and waits until both photos are located. It then switches to
 * the map through the mode popup, checks that the map centres on the newer photo and draws both
 * markers, and taps a marker to get the popup and the strip whose item opens PreviewFragment.
 * Native graphics mode lets the drawn map be read pixel by pixel.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.data.MediaItem;
import com.zenlavik.map.widget.FNHorizontalListView;
import com.zenlavik.map.widget.overlay.MediaPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The file map: the browser's map mode, its markers, popup and strip, and the preview it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFileViewTest {
    /**
     * Set by the test; the helpers use only static state.
     */
    private MainActivity activity;

    @Before
    @After
    public void newProcess() throws Exception {
        MapsHost.newProcess();
    }

    /** A photo taken at time, while the phone logged its position at lat, lng. */
    private static void photo(String name, long time, double lat, double lng) throws Exception {
        // A 64 by 48 JPEG in the app's folder, with time as its modification time.
        Browser.photo(new File(MyApplication.mediaPath), name, 64, 48, time);
        Application app = RuntimeEnvironment.getApplication();
        // Three points at the same spot, 3 s, 2 s and 1 s before time; for time T they fall at
        // T-3000, T-2000 and T-1000. insertPoint takes longitude before latitude.
        for (int i = 3; i > 0; i--) {
            LocationStore.getInstance(app).insertPoint(lng, lat, 0f, 0f, time - i * 1000L, null);
        }
    }

    /** The browser's list of the app's folder, once its files found their track points. */
    private boolean located(ListView list) {
        // Counts items whose file has gpsPoints; a null list counts as none.
        int located = 0;
        for (int i = 0; list != null && i < list.getCount(); i++) {
            GridItem item = (GridItem) list.getItemAtPosition(i);
            located += item.mediaFile != null && item.mediaFile.gpsPoints != null ? 1 : 0;
        }
        // Exactly 2, one for each photo, so a third located file would also fail the check.
        return located == 2;
    }

    @Test
    public void mapModeShowsTheFilesWithTracksAndATappedOneOpensItsPreview() throws Exception {
        // Rounded down to a whole second, so 1234567 ms becomes 1234000; the photos are then one
        // hour and half an hour old.
        long now = System.currentTimeMillis() / 1000 * 1000;
        photo("A.JPG", now - 3600_000L, 48.85, 2.35);
        photo("B.JPG", now - 1800_000L, 48.85, 2.50);
        activity = AppHost.startAtLive();
        activity.findViewById(R.id.img_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = AppHost.top(activity).getView().findViewById(R.id.lv);
        // Row 0 is the app's folder.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppHost.await(() -> AppHost.top(activity) instanceof FolderFragment
                && located(MapsHost.find(AppHost.top(activity).getView(), ListView.class)));

        // the mode button, then the map in its menu
        activity.findViewById(R.id.img_right2).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0)).getChildAt(2).performClick();
        TextureMapView map = MapsHost.find(AppHost.top(activity).getView(), TextureMapView.class);
        // centred on the latest file
        AppHost.await(() -> map.getMap().getCameraPosition().target.longitude == 2.50);
        Point a = map.getMap().getProjection().toScreenLocation(new LatLng(48.85, 2.35));
        Point b = map.getMap().getProjection().toScreenLocation(new LatLng(48.85, 2.50));
        Bitmap shot = MapsHost.draw(map);
        // A pixel halfway between the markers on the same row stands for the bare map, and each
        // marker's own pixel must differ from it.
        int ground = shot.getPixel((a.x + b.x) / 2, a.y);
        assertNotEquals(ground, shot.getPixel(a.x, a.y));
        assertNotEquals(ground, shot.getPixel(b.x, b.y));

        // Tapping A's marker gives a popup and a strip holding A alone, since B lies elsewhere.
        MapsHost.tap(map, a.x, a.y);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof MediaPopup && popup.isShowing());
        FNHorizontalListView strip = activity.findViewById(R.id.video_list);
        assertTrue(strip.isShown());
        assertEquals(1, strip.getAdapter().getCount());
        assertEquals("A.JPG", ((MediaItem) strip.getAdapter().getItem(0)).getName());
        // Tapping the strip's only item opens the preview.
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.top(activity) instanceof PreviewFragment);
    }
}
