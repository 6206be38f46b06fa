/*
 * Robolectric test that the map type chosen in settings decides which map the live screen builds.
 * With a Google Play services package installed on the shadow package manager, the live screen
 * holds Google's MapView and the settings row reads Google map. Picking option 1 in the map dialog
 * stores map_type 1, and the row then reads Gaode map. After going back, the live screen holds
 * AMap's TextureMapView instead. newProcess runs before and after each test and clears the map and
 * app settings, so a choice does not leak into the next test.
 */
package com.zenlavik.fnmulticam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.google.android.gms.maps.MapView;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Map settings: the map type picked on the settings screen is the one the app's maps use, and it is kept. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    private MainActivity activity;

    @Before
    @After
    public void newProcess() throws Exception {
        // The same method is both the Before and the After hook, so state is cleared on the way in
        // and on the way out.
        MapsHost.newProcess();
        AppHost.resetAppSettings();
    }

    /**
     * Searches only the laid-out children of the settings list, and returns null when no row
     * carries the title.
     */
    private View row(String title) {
        ListView rows = (ListView) ((ViewGroup) AppHost.top(activity).getView().findViewById(R.id.vp)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txt_type)).getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theMapTypePickedInTheSettingsIsTheLiveMapsAndIsKept() throws Exception {
        // the phone has Play services: Google's map is offered beside AMap, and is the first choice
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        activity = AppHost.startAtLive();
        View live = AppHost.top(activity).getView();
        assertNotNull(MapsHost.find(live, MapView.class));

        activity.findViewById(R.id.img_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View type = row("Map settings");
        assertEquals("Google map", ((TextView) type.findViewById(R.id.txt_status)).getText().toString());
        // The row's parent is the settings list, which is used to click the row at its adapter
        // position.
        ListView rows = (ListView) type.getParent();
        rows.performItemClick(type, rows.getPositionForView(type), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = dialog.findViewById(R.id.lv);
        // There are two map choices, Google's first and AMap second.
        assertEquals(2, options.getChildCount());
        options.getChildAt(1).performClick();
        dialog.findViewById(R.id.btn1).performClick();
        // The choice is stored as an int in the default shared preferences. Both waits poll
        // because the save and the label update can arrive later.
        AppHost.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("map_type", 0) == 1);
        AppHost.await(() -> ((TextView) row("Map settings").findViewById(R.id.txt_status)).getText().toString().equals("Gaode map"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LiveFragment.class, AppHost.top(activity).getClass());
        assertNull(MapsHost.find(AppHost.top(activity).getView(), MapView.class));
        assertNotNull(MapsHost.find(AppHost.top(activity).getView(), TextureMapView.class));
    }
}
