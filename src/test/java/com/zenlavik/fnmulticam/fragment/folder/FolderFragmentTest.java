package com.zenlavik.fnmulticam.fragment.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.GridListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The folder launcher and the file browser, from the live screen's folder button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class FolderFragmentTest {
    private Browser app;
    private File media;

    @Before
    public void start() throws Exception {
        media = new File(MyApplication.mediaPath);
        Browser.video(media, "clip.mp4", 3000_000L);
        Browser.photo(media, "a.jpg", 40, 30, 2000_000L);
        Browser.photo(media, "b.jpg", 40, 30, 1000_000L);
        app = new Browser(AppHost.startAtLive());
    }

    @Test
    public void launcherOpensThePhoneFolderWhoseFilesTheBrowserShowsInTabsDeletesAndShares() throws Exception {
        app.click(R.id.img_folder);
        ListView rows = app.top().getView().findViewById(R.id.lv);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt)).getText().toString());
        }
        assertEquals(Arrays.asList("App folder", "Edit", "ANALYSIS"), titles);
        app.back();

        app.openFolder("App folder");
        assertEquals(Arrays.asList("Editing/", "clip.mp4", "a.jpg", "b.jpg"), app.page(0));
        assertEquals(Arrays.asList("Editing/", "clip.mp4"), app.page(1));
        Browser.await(() -> app.file(0, "b.jpg").getThumbFile().isFile());
        app.click(R.id.img_photo);
        assertEquals(Arrays.asList("Editing/", "a.jpg", "b.jpg"), app.page(2));

        app.tap(2, "b.jpg", true);
        app.click(R.id.img_right);
        Browser.answer(R.id.btn1);
        Browser.await(() -> !app.page(2).contains("b.jpg"));
        assertFalse(new File(media, "b.jpg").exists());
        app.click(R.id.img_all);
        assertEquals(Arrays.asList("Editing/", "clip.mp4", "a.jpg"), app.page(0));

        app.tap(0, "a.jpg", true);
        app.click(R.id.img_left);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(app.activity).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
    }

    @Test
    public void gridModeChosenInTheModeMenuIsKeptForTheNextVisit() throws Exception {
        app.openFolder("App folder");
        app.click(R.id.img_right2);
        Browser.pick(app.activity.getString(R.string.fn_title_grid_mode));
        assertEquals(FolderFragment.ViewMode.MODE_GRID.ordinal(), Preferences.getInt("folder_mode", -1));
        assertNotNull(MapsHost.find(app.tab(0), GridListView.class));
        assertEquals(Arrays.asList("Editing/", "clip.mp4", "a.jpg", "b.jpg"), app.page(0));

        app.back();
        app.back();
        app.openFolder("App folder");
        assertNotNull(MapsHost.find(app.tab(0), GridListView.class));
        // the app goes to the background, its state is saved, and it comes back: the files stay shown
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(app.activity, new Bundle());
        assertEquals(Arrays.asList("Editing/", "clip.mp4", "a.jpg", "b.jpg"), app.page(0));
    }
}
