/*
 * Exercises the app update dialog and the firmware screen against an OtaServer that is started
 * before each test and stopped after it. Each test puts releases, firmware records or files on the
 * server, and starting the activity runs an update check just as the settings rows do. The helpers
 * open a settings row by its title, read the latest showing dialog and collect firmware rows from
 * every pager page. The main looper is idled after each click so fragment changes and dialogs are
 * in place before the asserts. The cancel test uses its own HTTP server that stalls halfway, so a
 * second tap lands while bytes are still due.
 */
package com.zenlavik.fnmulticam.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.ota.ApiUrls;
import com.zenlavik.ota.OtaFixtures;
import com.zenlavik.ota.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The app update check (from settings and at start) and the firmware list and download, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {
    /**
     * Built once, with an empty argument, and shared by the tests that need the firmware record.
     */
    private static final String FIRMWARE = OtaFixtures.firmware("");
    private OtaServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so a release added in one test is never seen by another.
        server = OtaFixtures.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's release of this version, as the server lists it. */
    private static String release(String version) {
        // Everything but the version is fixed; the same date and file name b.apk appear in the
        // expected dialog text and download address below.
        return OtaFixtures.release(2, version, "", "b.apk", "2026-03-01 10:00:00");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live screen's settings button, then the app settings row with this title. */
    private void openSettingsRow(String title) {
        activity.findViewById(R.id.img_mode).performClick();
        idle();
        // Assumes the settings list is the first child of the pager and already laid out.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.vp)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.txt_type)).getText().toString()))
                list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one has been dismissed, which lets a
        // test assert that nothing is showing.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewerAppFromTheSettingsRowShowsItsVersionAndOkOpensTheAddress() throws Exception {
        activity = AppHost.startAtLive();
        // The release is added after the start, so the check at start finds nothing new and only
        // the row's check raises the dialog.
        server.addRelease(release("2.1.0"));
        openSettingsRow("App update");
        assertEquals("FN MultiCam 2.1.0 (2026-03-01 10:00:00) is available. Download it now?", text(dialog(), R.id.msg));

        dialog().findViewById(R.id.btn1).performClick();
        // Ok starts an ACTION_VIEW whose address is the server base plus "/files/" plus the
        // release's file name.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.base() + "/files/b.apk", opened.getDataString());
    }

    @Test
    public void withTheSameVersionNothingShowsAtStartAndTheRowSaysThereIsNone() throws Exception {
        // Added before the start, but with the app's own version, so the check at start shows no
        // dialog.
        server.addRelease(release("2.0.1"));
        activity = AppHost.startAtLive();
        assertNull(dialog());

        openSettingsRow("App update");
        // The row always answers with a dialog, even when there is no update.
        assertEquals("The app is up to date.", text(dialog(), R.id.msg));
    }

    /** At start the token request is refused (the replacement takes no key); LiveFragment's check goes on all the same. */
    @Test
    public void atStartTheCheckGoesOnPastTheRefusedTokenAndOffersANewerApp() throws Exception {
        server.addRelease(release("2.1.0"));
        activity = AppHost.startAtLive();
        // Only the start is checked; the rest of the message holds the release date.
        assertTrue(text(dialog(), R.id.msg).startsWith("FN MultiCam 2.1.0 "));
    }

    /** The firmware rows on the pager's pages: "all" and "downloaded" side by side. */
    private List<View> firmwareRows() {
        List<View> rows = new ArrayList<>();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.vp);
        for (int page = 0; page < pager.getChildCount(); page++) {
            // Each page holds its ListView as its first child, and only laid-out rows are
            // gathered.
            ListView list = (ListView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
            for (int i = 0; i < list.getChildCount(); i++)
                rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons compare
        // as R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.img_download)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void theFirmwareRecordShowsOnceAndDownloadsIntoDownloaded() throws Exception {
        // The record and its file go on the server before the start, so the screen lists the
        // firmware when it opens.
        server.addFirmware(FIRMWARE);
        byte[] data = OtaFixtures.firmwareFile();
        server.addFile("/files/fw.bin", data);
        activity = AppHost.startAtLive();
        openSettingsRow("Firmware update");
        click(R.id.img_downloaded);
        click(R.id.img_all);

        // once on "all", not yet on "downloaded"
        List<View> rows = firmwareRows();
        // One row across both pages: the record is on "all" and "downloaded" is still empty.
        assertEquals(1, rows.size());
        View row = rows.get(0);
        assertEquals("CAM-X 1.9.4 2026-02-01",
                text(row, R.id.txt_name) + " " + text(row, R.id.txt_version) + " " + text(row, R.id.txt_date));

        row.findViewById(R.id.img_download).performClick();
        // A single idle is enough here for the whole download to finish, so the results can be
        // checked at once.
        idle();
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.pb)).getProgress());
        assertEquals(R.drawable.file_btn_share, icon(row));
        // The file is saved in the app's files folder under the last part of its server path.
        assertArrayEquals(data, Files.readAllBytes(new File(activity.getFilesDir(), "fw.bin").toPath()));

        click(R.id.img_downloaded);
        rows = firmwareRows();
        // The "all" row plus a new one on "downloaded"; rows.get(1) comes from the second page.
        assertEquals(2, rows.size());
        assertEquals("CAM-X", text(rows.get(1), R.id.txt_name));
    }

    @Test
    public void aSecondTapDuringTheDownloadCancelsIt() throws Exception {
        // a server of the test's own: the firmware record, and a file of which it sends the first half and then
        // holds the rest until the test releases it
        final byte[] half = new byte[64 * 1024];
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path gets an empty body and a 404.
            byte[] body = path.equals("/files/fw.bin") ? half
                    : path.equals("/fw_updates/1") ? FIRMWARE.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // body == half compares references, which is how the file response is told apart from
            // the record.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body == half ? 2 * half.length : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // The second half goes out only if the test releases it within 10 seconds;
                // otherwise the stream closes short of the announced length.
                if (body == half && release.await(10, TimeUnit.SECONDS))
                    out.write(half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        held.start();
        // Set before the activity starts, so all of the app's requests go to the stalling server.
        ApiUrls.BASE = "http://127.0.0.1:" + held.getAddress().getPort();
        try {
            activity = AppHost.startAtLive();
            openSettingsRow("Firmware update");
            View row = firmwareRows().get(0);
            ProgressBar bar = (ProgressBar) row.findViewById(R.id.pb);

            // the download runs on a thread of its own; the first tap starts it, the second comes once it is under way
            ExecutorService worker = Executors.newSingleThreadExecutor();
            // AsyncTask work moves to this single thread, so the download can move on while the
            // test sleeps and idles the main looper.
            ShadowPausedAsyncTask.overrideExecutor(worker);
            row.findViewById(R.id.img_download).performClick();
            // The first tap switches the icon to pause at once, before any bytes arrive.
            assertEquals(R.drawable.file_download_pause, icon(row));
            long deadline = System.currentTimeMillis() + 10000;
            // Polls for up to 10 seconds, idling each time so progress posted from the worker
            // reaches the bar.
            for (; bar.getProgress() == 0 && System.currentTimeMillis() < deadline; Thread.sleep(10))
                idle();
            assertTrue(bar.getProgress() > 0);
            // The second tap lands after the first half has arrived and while the rest is held
            // back.
            row.findViewById(R.id.img_download).performClick();

            // Releasing lets the handler finish its response, so the worker's task can end and
            // awaitTermination can return.
            release.countDown();
            worker.shutdown();
            assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
            idle();
            assertEquals(R.drawable.file_download_start, icon(row));
            assertEquals(View.GONE, bar.getVisibility());
            // At most the first half reached the disk, which shows the cancel stopped the copy
            // before the released bytes.
            assertTrue(new File(activity.getFilesDir(), "fw.bin").length() <= half.length);
        } finally {
            // Counted down again here so the handler thread is never left waiting if an assert
            // fails first.
            release.countDown();
            held.stop(0);
        }
    }
}
