/*
 * Drives the offline map screen through the app itself, under Robolectric. It starts at the live
 * screen, opens settings and clicks the "Offline maps" row, then checks the downloaded-cities
 * list, the search list and the download and delete buttons. The helpers find rows by the city
 * name shown in item_cityname, so assertions do not depend on row order. Lists are read only after
 * the main looper is idled or AppHost.await has seen the wanted state, because rows appear only
 * once queued work has run.
 */
package com.zenlavik.fnmulticam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Offline maps, from the settings screen: the cities on the phone, the search, a download and a delete. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapFragmentTest {
    /**
     * Set by open and used later for the back press, so a test must call open before touching it.
     */
    private MainActivity activity;

    @Before
    @After
    public void newProcess() throws Exception {
        MapsHost.newProcess();
        AppHost.resetAppSettings();
    }

    /** The row of a list that shows this city. */
    private static View row(ListView list, String city) {
        // Only the rows the ListView has laid out are scanned, not every adapter item, so a city
        // out of view returns null just as a missing one does.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_cityname)).getText().toString().equals(city)) {
                return list.getChildAt(i);
            }
        }
        // null also means "not shown yet", which the await calls poll on until a row appears.
        return null;
    }

    /**
     * Assumes the row has a view with this id and that it is a TextView; otherwise the call fails
     * with a NullPointerException or ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The settings screen, reached from the live screen, and its offline maps row. */
    private OfflineMapFragment open() throws Exception {
        activity = AppHost.startAtLive();
        activity.findViewById(R.id.img_mode).performClick();
        // Runs the queued fragment change from the settings click so the pager exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings rows are the first child of the pager, which assumes the first page is
        // already laid out.
        ListView rows = (ListView) ((ViewGroup) AppHost.top(activity).getView().findViewById(R.id.vp)).getChildAt(0);
        // Every row titled "Offline maps" is clicked; with one such row that is a single click.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.txt_type).equals("Offline maps")) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        // The click's fragment change may not have run yet, so the test polls until the top
        // fragment is the offline map screen.
        AppHost.await(() -> AppHost.top(activity) instanceof OfflineMapFragment);
        return (OfflineMapFragment) AppHost.top(activity);
    }

    @Test
    public void citiesAreListedAndSearchedAndTheDownloadedOneIsShownAndDeleted() throws Exception {
        // the phone holds Shanghai's map, from an earlier visit to the screen
        new OfflineMapManager(RuntimeEnvironment.getApplication(), new OfflineMapFragment()).downloadByCityCode("021");
        OfflineMapFragment screen = open();
        ListView cities = screen.getView().findViewById(R.id.dowloadoffmap_list);
        // The downloaded list is filled after the screen opens, so the test waits for Shanghai's
        // row before reading it.
        AppHost.await(() -> row(cities, "Shanghai") != null);
        assertEquals("45.78 MB", text(row(cities, "Shanghai"), R.id.item_file_size));
        assertEquals(View.VISIBLE, row(cities, "Shanghai").findViewById(R.id.but_delete_dowload_offlinemap).getVisibility());

        SearchView search = screen.getView().findViewById(R.id.searchbar);
        // The click puts the screen in search mode, and setQuery with submit false then filters on
        // each change without submitting.
        search.performClick();
        search.setQuery("Sh", false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = screen.getView().findViewById(R.id.search_list);
        // This counts adapter items rather than laid-out rows: "Sh" matches Shanghai and Shenzhen
        // only.
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("Downloaded", text(row(found, "Shanghai"), R.id.map_info));
        // A downloaded city keeps its download button's space but hides it (INVISIBLE); a city not
        // downloaded keeps the button VISIBLE.
        assertEquals(View.INVISIBLE, row(found, "Shanghai").findViewById(R.id.but_dowload_offlinemap).getVisibility());
        assertEquals(View.VISIBLE, row(found, "Shenzhen").findViewById(R.id.but_dowload_offlinemap).getVisibility());
        // When a query matches nothing, the list gives way to the search_messagetext message.
        search.setQuery("Tokyo", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No city found", ((TextView) screen.getView().findViewById(R.id.search_messagetext)).getText().toString());

        // back leaves the search; the delete button removes the city
        activity.onBackPressed();
        AppHost.await(() -> row(cities, "Shanghai") != null);
        row(cities, "Shanghai").findViewById(R.id.but_delete_dowload_offlinemap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the last city leaves no adapter at all, and messagetext takes the list's place.
        assertNull(cities.getAdapter());
        assertEquals("No offline maps", ((TextView) screen.getView().findViewById(R.id.messagetext)).getText().toString());
    }

    @Test
    public void aDownloadWithoutTheMapServerEndsInTheConnectionDialog() throws Exception {
        // No city was downloaded before this test, so the only path to a row is through the
        // search.
        OfflineMapFragment screen = open();
        SearchView search = screen.getView().findViewById(R.id.searchbar);
        search.performClick();
        search.setQuery("Beijing", false);
        shadowOf(Looper.getMainLooper()).idle();
        View beijing = row((ListView) screen.getView().findViewById(R.id.search_list), "Beijing");
        beijing.findViewById(R.id.but_dowload_offlinemap).performClick();
        // "Waiting" is set straight away by the click, before any network work.
        assertEquals("Waiting", text(beijing, R.id.map_info));
        // the phone's ping finds no server: a few tries, then the dialog
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cannot connect to the internet", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        // When the download fails, map_info goes back to an empty string rather than keeping
        // "Waiting".
        assertEquals("", text(beijing, R.id.map_info));
    }
}
