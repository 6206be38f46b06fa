/*
 * Drives the app's screens under Robolectric: a Browser wraps a started MainActivity, and every
 * action (click, back, dialog answer, popup pick, row tap) ends with idle(), so the main looper
 * has run the resulting work before the next check. Queries walk the top fragment's views. tab()
 * finds a pager page by the position field of its tag. page(), position(), file() and tap() read
 * the GridItem entries of that page's adapter and skip headers and download entries. await() polls
 * a Check while pumping the looper for work done on other threads. photo() and video() write media
 * files with a chosen modification time for the tests to list.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.fnmulticam.widget.GridListView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the file screens as a user would, for the files area's tests. */
public class Browser {
    /**
     * The activity every instance method reads the top screen from; it is fixed for the Browser's
     * life.
     */
    public final MainActivity activity;

    public Browser(MainActivity activity) {
        this.activity = activity;
    }

    /** Runs what the main looper holds, and one frame, so that views are laid out. */
    public static void idle() {
        // idleFor moves the paused main looper's clock on by 20 ms, so posts delayed by up to that
        // span run too, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until done holds, for at most 30 s; the app works on its own threads. */
    public static void await(Check done) throws Exception {
        // The deadline is wall-clock time because the awaited work runs on real threads; a
        // condition already true at the first check returns without pumping.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            // The sleep gives the app's own threads real time to progress between looper pumps.
            Thread.sleep(10);
        }
        // Checked once more so a timeout fails here rather than at a later assertion; a Check that
        // throws ends the wait with its exception.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Like BooleanSupplier but allowed to throw, so conditions can call reflective queries such as
     * page().
     */
    public interface Check {
        boolean getAsBoolean() throws Exception;
    }

    /** The screen on top, as AppHost.top gives it. */
    public Fragment top() {
        return AppHost.top(activity);
    }

    public void click(int id) {
        // Searched from the root view, so buttons outside the fragment's own view are found too;
        // an id that is not on screen throws NullPointerException.
        top().getView().getRootView().findViewById(id).performClick();
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** Clicks a button (btn1, btn2, btn3) of the dialog on top. */
    public static void answer(int button) {
        // Uses the dialog Robolectric recorded last, so it must be called after the dialog has
        // been opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** Picks the row with this title in the action bar's popup. */
    public static void pick(String title) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every window root is searched because the popup sits in a window of its own; every
        // matching row is clicked, not only the first.
        for (String name : windows.getViewRootNames()) {
            View row = rowWith(windows.getRootView(name), title);
            if (row != null) {
                row.performClick();
            }
        }
        idle();
    }

    private static View rowWith(View view, String title) {
        // A view tagged with R.id.position counts as a popup row; its subtree is not searched
        // further, and it matches only if its title text equals the title exactly.
        if (view.getTag(R.id.position) != null) {
            TextView text = view.findViewById(R.id.txt_popup_title);
            return text != null && text.getText().toString().equals(title) ? view : null;
        }
        // A leaf that is not a ViewGroup ends the loop at once and gives null; the search is depth
        // first, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = rowWith(((ViewGroup) view).getChildAt(i), title);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The folder button of the live screen, then the launcher's row with this title, then the All tab. */
    public void openFolder(String title) throws Exception {
        // Opens the launcher; only its rows that are laid out are compared.
        click(R.id.img_folder);
        ListView rows = (ListView) top().getView().findViewById(R.id.lv);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txt)).getText().toString().equals(title)) {
                // Position i serves as both position and id; every row with a matching title is
                // clicked.
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        idle();
        // the browser comes back on the tab last seen: the All tab is chosen
        click(R.id.img_all);
        // Waits until the browser is on top and its All tab lists at least one entry, so an empty
        // folder times out here.
        await(() -> top() instanceof FolderFragment && !page(0).isEmpty());
    }

    /** The page of the browser's tab (All 0, Video 1, Photo 2), once the pager has built it. */
    public View tab(int tab) throws ReflectiveOperationException {
        ViewPager pager = (ViewPager) top().getView().findViewById(R.id.vp);
        // Only pages the pager has already created as children are searched; a tab not yet built
        // gives null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // getField finds only public fields; setAccessible lets a public field of a non-public
            // tag class be read.
            Field position = page.getTag().getClass().getField("position");
            position.setAccessible(true);
            if (position.getInt(page.getTag()) == tab) {
                return page;
            }
        }
        return null;
    }

    /** The list of a tab in list mode. */
    public ListView list(int tab) throws ReflectiveOperationException {
        // Looks for a ListView only, so it fits list mode; page() covers both modes.
        return MapsHost.find(tab(tab), ListView.class);
    }

    /** The names of the files a tab lists, in order, in list or grid mode. */
    public List<String> page(int tab) throws ReflectiveOperationException {
        ArrayList<String> names = new ArrayList<>();
        View page = tab(tab);
        // A missing page yields an empty list rather than an error, so await conditions can poll
        // before the pager has built the tab.
        GridListView grid = page != null ? MapsHost.find(page, GridListView.class) : null;
        ListAdapter items = grid != null ? grid.getAdapter() : page != null ? MapsHost.find(page, ListView.class).getAdapter() : null;
        // In grid mode the count is taken from the GridListView itself, not from its adapter.
        for (int i = 0; items != null && i < (grid != null ? grid.getCount() : items.getCount()); i++) {
            GridItem item = (GridItem) items.getItem(i);
            // Headers and download entries are not files and are left out, so indices in names
            // differ from adapter positions.
            if (!item.header && !item.downloadItem) {
                names.add(item.mediaFile.name);
            }
        }
        return names;
    }

    /** The position of this file in a tab's list. */
    private int position(ListView list, String name) {
        // Gives adapter positions with headers counted, so the result goes straight into ListView
        // calls; -1 when the name is absent.
        for (int i = 0; i < list.getCount(); i++) {
            GridItem item = (GridItem) list.getItemAtPosition(i);
            if (!item.header && !item.downloadItem && item.mediaFile.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The file with this name that a tab lists. */
    public FileInfo file(int tab, String name) throws ReflectiveOperationException {
        ListView list = list(tab);
        // Reads the adapter item, not a row view, so a file scrolled off screen is found too.
        return ((GridItem) list.getItemAtPosition(position(list, name))).mediaFile;
    }

    /** Taps the row of this file on a tab; long, as a long press that starts selection. */
    public void tap(int tab, String name, boolean longPress) throws ReflectiveOperationException {
        ListView list = list(tab);
        int i = position(list, name);
        if (longPress) {
            // The listener is called directly with a null view, skipping the touch path; it must
            // not rely on its view argument.
            list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        } else {
            // performItemClick with a null view still reaches the click listener with position i.
            list.performItemClick(null, i, i);
        }
        idle();
    }

    /** The row on screen that shows this file on a tab. */
    public View row(int tab, String name) throws ReflectiveOperationException {
        ListView list = list(tab);
        // Only rows currently attached are searched, unlike position(); a file scrolled off screen
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A JPEG photo of w x h, dated time. */
    public static File photo(File dir, String name, int w, int h, long time) throws Exception {
        // mkdirs also creates missing parents and does nothing when dir exists.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap is compressed at quality 80, so the JPEG is w by h pixels.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Set after the stream has closed, so the write cannot overwrite it; the browser lists
        // later times first.
        file.setLastModified(time);
        return file;
    }

    /** The smallest MP4 isoparser reads: an ftyp box and a moov box with an empty mvhd, dated time. */
    public static File video(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // 20 bytes of ftyp (4 size, 8 type and major brand, 4 minor version, 4 compatible brand),
        // 8 of moov header and 108 of mvhd, whose body stays zero as allocate leaves it: 136 bytes
        // in all.
        ByteBuffer mp4 = ByteBuffer.allocate(20 + 8 + 108);
        mp4.putInt(20).put("ftypisom".getBytes()).putInt(0).put("isom".getBytes());
        // The moov size of 116 covers its own 8-byte header plus the 108-byte mvhd nested in it.
        mp4.putInt(8 + 108).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        Files.write(file.toPath(), mp4.array());
        file.setLastModified(time);
        return file;
    }
}
