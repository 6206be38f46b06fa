/*
 * Robolectric tests that drive the media preview end to end through the Browser helper: files are
 * made in the app's media folder, the app is started on the live screen with that folder opened,
 * and a file is tapped to open its preview. Playback runs on ShadowMediaPlayer, which is given the
 * clip's media info before the app starts. Every player the app creates is caught in a shared
 * field, so the tests can check the real player state beside the view state. Main-looper time is
 * advanced by hand to step through playback, the hiding of the controls and the clip's end. The
 * tests cover swiping and the date list, the GPS track and its map, play, pause, seek and delete,
 * locking a file on a camera server, and the full-screen fisheye setting.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.fragment.folder.Browser;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.Preferences.DisplayMode;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.GridListView;
import com.zenlavik.map.data.TrackPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import camera.CameraServer;

/** The preview and its video player, opened from the browser; ShadowMediaPlayer plays the media. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The MediaPlayer the app created most recently, set by the create listener in open; it is
     * null until a player is made.
     */
    private MediaPlayer playing;

    /** The app started on the browser's media folder, with a 10 s clip in it that the shadow player plays. */
    private Browser open(File clip) throws Exception {
        // Gives the clip's URI a duration of 10 000 ms and no preparation delay. Without this the
        // shadow player has no media to play, and it must be registered before a player is created
        // for the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(clip).toString()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // Each new player overwrites the field, so after several players are made it holds only
        // the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> playing = player);
        Browser app = new Browser(AppHost.startAtLive());
        app.openFolder("App folder");
        return app;
    }

    @Test
    public void previewSwipesPlaysPausesSeeksShowsTheTrackAndDeletesTheShownFile() throws Exception {
        File media = new File(MyApplication.mediaPath);
        File clip = Browser.video(media, "clip.mp4", 3000_000L);
        Browser.photo(media, "a.jpg", 40, 30, 2000_000L);
        // the clip's GPS track, one point a second, as the app keeps it once found
        String track = "";
        for (int i = 0; i < 10; i++) {
            // Point i sits at longitude 121.5 + i/1000 and latitude 25.0, at the clip's time plus
            // i seconds, with 10 × i as its sixth value. At 3 s the point is therefore at 121.503
            // with the value 30, which the checks below read back.
            track += TrackPoint.serialize(new TrackPoint(0, 121.5 + i / 1000.0, 25.0, 3000_000L + i * 1000, 0, 10 * i, "clip.mp4")) + "|";
        }
        // The key is the clip's path, an underscore, and the same 3000_000L value the clip was
        // made with; this ties the track to this clip.
        Preferences.putGpsString(clip.getAbsolutePath() + "_" + 3000_000L, track);
        // Sets the speed unit to 0, under which the speed line below reads km/h.
        MapSettings.getInstance(RuntimeEnvironment.getApplication()).put(MapSettings.SettingKey.SPEED_UNIT, 0);
        Browser app = open(clip);

        app.tap(0, "clip.mp4", false);
        ViewPager pager = MapsHost.find(app.top().getView(), ViewPager.class);
        TextView title = app.activity.findViewById(R.id.txt_title);
        assertEquals("clip.mp4", title.getText().toString());
        // Moving to item 1 brings in the second file; the title changes only after the looper
        // idles.
        pager.setCurrentItem(1);
        Browser.idle();
        assertEquals("a.jpg", title.getText().toString());
        // the date list beside the pager: a day's header, then its files; a tap shows that file
        ListView dates = MapsHost.find(MapsHost.find(app.top().getView(), FNListView.class), ListView.class);
        // There are three rows: one day header and the two files. Row 1 is the first file under
        // the header, and it maps to pager item 0, the clip.
        assertEquals(3, dates.getCount());
        dates.performItemClick(null, 1, 1);
        Browser.idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("clip.mp4", title.getText().toString());
        TextView location = app.activity.findViewById(R.id.loc_info);
        assertTrue(location.isShown());
        // At rest, the location line shows the track's first point: latitude 25, longitude 121.5.
        assertTrue(location.getText().toString().startsWith("N 25.000000  E 121.500000"));
        // the track's map shows small beside the clip; the map button hides it and brings it back
        MapView2 map = MapsHost.find(app.top().getView(), MapView2.class);
        assertTrue(map.isShown());
        app.click(R.id.img_map);
        assertFalse(map.isShown());
        app.click(R.id.img_map);
        assertTrue(map.isShown());

        // Looked up inside pager child 0, the clip's page.
        FNPlayerView player = MapsHost.find(pager.getChildAt(0), FNPlayerView.class);
        player.findViewById(R.id.img_play).performClick();
        // Waits until preparing has finished, so the shadow player is running before time is
        // advanced.
        Browser.await(() -> player.isPlayingOrPreparing() && !player.isPreparing());
        assertTrue(playing.isPlaying());
        // Advancing the main looper 3000 ms moves the shadow player to 3 s. The time label then
        // reads 00:03, and the length label reads 00:10 from the registered 10 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("00:03", ((TextView) player.findViewById(R.id.txt_time)).getText().toString());
        assertEquals("00:10", ((TextView) player.findViewById(R.id.txt_length)).getText().toString());
        // At 3 s the point with i = 3 is shown: longitude 121.5 + 0.003, and its value 30 appears
        // as 108 km/h, which is 30 × 3.6.
        assertTrue(location.getText().toString().startsWith("N 25.000000  E 121.503000"));
        assertEquals("108 km/h", ((TextView) app.activity.findViewById(R.id.small_speed_dashboard)).getText().toString());
        // the controls hide 5 s into playback
        assertTrue(player.isSeekShown());
        // The 3000 ms already played plus 2100 ms makes 5100 ms, just past the 5 s after which the
        // controls hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(player.isSeekShown());

        player.findViewById(R.id.img_play).performClick();
        Browser.await(player::isPaused);
        assertFalse(playing.isPlaying());
        SeekBar seek = player.findViewById(R.id.sb);
        // The seek bar counts whole seconds, so progress 7 becomes position 7000 ms. The seek only
        // happens once onStopTrackingTouch is called by hand, because setting the progress in code
        // does not call it.
        seek.setProgress(7);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Browser.idle();
        assertEquals(7000, playing.getCurrentPosition());
        // played on to its end, the clip stops and shows its thumbnail again
        player.findViewById(R.id.img_play).performClick();
        Browser.await(() -> playing.isPlaying());
        // Playing on from 7 s for 3500 ms reaches 10.5 s, past the clip's 10 s end, so the player
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(player.isStopped());
        assertTrue(player.getThumbImage().isShown());

        // The right-hand button opens the action list; Delete is picked there, and the confirm
        // dialog's btn1 accepts it.
        app.click(R.id.img_right1);
        Browser.pick(app.activity.getString(R.string.fn_btn_delete));
        Browser.answer(R.id.btn1);
        // Deleting the shown file removes it from disk and moves the preview to the remaining
        // photo, which leaves one page.
        Browser.await(() -> !clip.exists() && "a.jpg".equals(title.getText().toString()));
        assertEquals(1, pager.getAdapter().getCount());
        app.back();
        assertTrue(app.top() instanceof FolderFragment);
        // Afterwards the folder's first page lists only the Editing folder and the photo.
        assertEquals(Arrays.asList("Editing/", "a.jpg"), app.page(0));
    }

    @Test
    public void aPhoneVideosNmeaFileGivesItsTrackAndGoesWithItWhenItIsDeleted() throws Exception {
        File clip = Browser.video(new File(MyApplication.mediaPath), "clip.mp4", 3000_000L);
        // the NMEA file beside the clip: one RMC fix a second over the clip's 2 s
        File nmea = new File(MyApplication.mediaPath, "clip.NMEA");
        Files.write(nmea.toPath(), ("$GPRMC,102030.00,A,2500.000,N,12130.000,E,019.44,084.4,050324,,*05\n"
                + "$GPRMC,102031.00,A,2500.000,N,12130.060,E,019.44,084.4,050324,,*02\n").getBytes());
        // The metadata shadow gives the clip a 2000 ms duration, which matches the two fixes one
        // second apart.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Browser app = open(clip);
        // Waits until the clip's entry has its NMEA points attached, so the preview opens with a
        // track.
        Browser.await(() -> app.file(0, "clip.mp4").gpsPoints != null);

        app.tap(0, "clip.mp4", false);
        // The location line shows the first RMC fix's position.
        assertTrue(((TextView) app.activity.findViewById(R.id.loc_info)).getText().toString().startsWith("N 25.000000  E 121.500000"));
        assertTrue(MapsHost.find(app.top().getView(), MapView2.class).isShown());
        app.click(R.id.img_right1);
        Browser.pick(app.activity.getString(R.string.fn_btn_delete));
        Browser.answer(R.id.btn1);
        // Deleting the clip also deletes the NMEA file beside it.
        Browser.await(() -> !clip.exists() && !nmea.exists());
    }

    @Test
    public void behindTheCheckOnAGx1FirmwareTheLockActionLocksTheShownCameraFile() throws Exception {
        // The server's root is the card folder, which holds DCIM with one 3000-byte movie.
        File dcim = folder.newFolder("card", "DCIM");
        Files.write(new File(dcim, "MOV0001.MOV").toPath(), new byte[3000]);
        CameraServer server = new CameraServer(dcim.getParentFile(), 0);
        // The firmware version string the server reports to the app in this test.
        server.settings.put("Camera.Menu.FWversion", "GX1_V1.0.0");
        Browser app = new Browser(AppHost.startAtLive());
        RemoteCameraHandler camera = AppHost.behindTheCheck(new RemoteCameraHandler(null, null, "127.0.0.1:" + server.getPort()));
        try {
            AppHost.connect(camera);
            app.openFolder(camera.name);
            app.tap(0, "DCIM/", false);
            // The camera's folder is listed asynchronously, so the test waits until the movie
            // appears.
            Browser.await(() -> app.page(0).contains("MOV0001.MOV"));

            app.tap(0, "MOV0001.MOV", false);
            app.click(R.id.img_right1);
            Browser.pick(app.activity.getString(R.string.fn_btn_lock));
            // the preview closes on the browser, which lists the camera's folder again
            Browser.await(() -> app.top() instanceof FolderFragment && app.page(0).contains("MOV0001.MOV") && app.file(0, "MOV0001.MOV").locked);
            // The lock reached the server as a Config.cgi request that names the file.
            assertTrue(server.log.contains("GET /cgi-bin/Config.cgi?action=lock&property=MOV0001.MOV"));
        } finally {
            // Runs even when an assertion fails, so the camera is disconnected and the server
            // stopped before later tests start.
            camera.startCapture(false);
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void inFullScreenThePlayerSettingsPickTheFisheyeModeAndTheVrButtonsShowForIt() throws Exception {
        Browser app = open(Browser.video(new File(MyApplication.mediaPath), "clip.mp4", 3000_000L));
        app.tap(0, "clip.mp4", false);
        FNPlayerView player = MapsHost.find(app.top().getView(), FNPlayerView.class);
        player.findViewById(R.id.img_play).performClick();
        Browser.await(() -> player.isPlayingOrPreparing() && !player.isPreparing());
        View vrButton = app.activity.findViewById(R.id.img_vr_mode);
        // The VR button stays hidden before a fisheye mode is picked.
        assertFalse(vrButton.isShown());

        // Outside full screen, the settings button only shows a toast asking to switch to full
        // screen.
        player.findViewById(R.id.img_settings).performClick();
        Browser.idle();
        assertEquals(app.activity.getString(R.string.fn_msg_switch_to_full_screen), ShadowToast.getTextOfLatestToast());
        // img_scale switches to full screen; after that, the same settings button opens the
        // player_setting panel.
        player.findViewById(R.id.img_scale).performClick();
        Browser.idle();
        player.findViewById(R.id.img_settings).performClick();
        Browser.idle();
        View panel = player.findViewById(R.id.player_setting);
        assertTrue(panel.isShown());
        GridListView modes = MapsHost.find(panel, GridListView.class);
        // Mode item 1 is Fisheye. Picking it closes the panel and stores the MODE_SINGLE_FISHEYES
        // ordinal under vr_display_mode.
        assertEquals("Fisheye", ((TextView) modes.getItemView(1).findViewById(R.id.txt_item)).getText().toString());
        modes.getItemView(1).performClick();
        Browser.idle();
        assertFalse(panel.isShown());
        assertEquals(DisplayMode.MODE_SINGLE_FISHEYES.ordinal(), Preferences.getInt("vr_display_mode", -1));
        assertTrue(vrButton.isShown());

        // The glass button stores the VR settings mode and switches to the on icon;
        // getCreatedFromResId tells which drawable resource the image came from.
        app.click(R.id.img_glass);
        assertEquals(Preferences.SettingsMode.SETTINGS_VR.ordinal(), Preferences.getInt("vr_settings", -1));
        assertEquals(R.drawable.live_btn_glass_on, shadowOf(((ImageView) app.activity.findViewById(R.id.img_glass)).getDrawable()).getCreatedFromResId());
    }
}
