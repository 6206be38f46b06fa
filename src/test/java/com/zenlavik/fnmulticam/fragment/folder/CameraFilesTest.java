/*
 * End-to-end test that serves a folder of files from a local CameraServer, connects a
 * RemoteCameraHandler to it through AppHost, and drives the file browser with Browser. The test
 * covers listing, a paused and resumed download, a bulk download and a delete. The server's
 * dropAfter, dropLink and log fields let the test cut a transfer short and then see the ranged
 * request that resumes it.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import camera.CameraServer;

/** A camera's files behind the licence check: the browser lists, downloads and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
    /**
     * Each test gets a fresh root, which holds the card's DCIM folder; the server serves the
     * parent of DCIM.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraServer server;
    private RemoteCameraHandler camera;

    /**
     * Runs after each test, failing ones included, to stop capture and the server.
     */
    @After
    public void disconnect() {
        camera.startCapture(false);
        server.stop();
    }

    @Test
    public void behindTheCheckCameraFilesListDownloadWithProgressPauseAndResumeDownloadInBulkAndDelete() throws Exception {
        File dcim = folder.newFolder("card", "DCIM");
        // The later time puts IMG0002 ahead of IMG0001, since the browser lists newest first.
        Browser.photo(dcim, "IMG0001.JPG", 64, 48, 1000_000L);
        Browser.photo(dcim, "IMG0002.JPG", 64, 48, 1500_000L);
        // 300 000 zero bytes, large enough for a download to show progress; no time is set, so the
        // file keeps the time of writing and is listed first.
        Files.write(new File(dcim, "MOV0001.MOV").toPath(), new byte[300_000]);
        Browser app = new Browser(AppHost.startAtLive());
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = new CameraServer(dcim.getParentFile(), 0);
        camera = AppHost.behindTheCheck(new RemoteCameraHandler(null, null, "127.0.0.1:" + server.getPort()));
        AppHost.connect(camera);

        app.openFolder(camera.name);
        assertEquals(Arrays.asList("MOV0001.MOV", "IMG0002.JPG", "IMG0001.JPG"), app.page(0));
        // Waits for a thumbnail file of a listed photo before the download starts.
        Browser.await(() -> app.file(0, "IMG0001.JPG").getThumbFile().isFile());

        // the camera holds the download at a third: the row shows 33 %; pause stops it, and a tap resumes it while the
        // stopped transfer is still winding down
        server.dropAfter = 100_000;
        app.row(0, "MOV0001.MOV").findViewById(R.id.img_download).performClick();
        ProgressBar progress = app.row(0, "MOV0001.MOV").findViewById(R.id.pb);
        Browser.await(() -> progress.getProgress() == 33);
        app.row(0, "MOV0001.MOV").findViewById(R.id.img_download).performClick();
        assertEquals(View.GONE, progress.getVisibility());
        app.row(0, "MOV0001.MOV").findViewById(R.id.img_download).performClick();
        // -1 removes the limit so the resumed transfer is not cut; dropLink ends the transfer that
        // is still held.
        server.dropAfter = -1;
        server.dropLink();
        File saved = new File(MyApplication.mediaPath, "MOV0001.MOV");
        Browser.await(() -> saved.length() == 300_000);
        // The resume asks only for the missing range, from byte 100000 to the last byte, 299999.
        assertTrue(server.log.contains("GET /SD/DCIM/MOV0001.MOV bytes=100000-299999"));

        // both photos selected, then downloaded at once
        app.tap(0, "IMG0001.JPG", true);
        app.tap(0, "IMG0002.JPG", false);
        // In selection mode img_left downloads the selection, and btn1 confirms the dialog.
        app.click(R.id.img_left);
        Browser.answer(R.id.btn1);
        Browser.await(() -> new File(MyApplication.mediaPath, "IMG0001.JPG").isFile() && new File(MyApplication.mediaPath, "IMG0002.JPG").isFile());

        app.tap(0, "IMG0001.JPG", true);
        // img_right deletes; the check runs on the served card folder, because the delete reaches
        // the camera's side.
        app.click(R.id.img_right);
        Browser.answer(R.id.btn1);
        Browser.await(() -> app.page(0).equals(Arrays.asList("MOV0001.MOV", "IMG0002.JPG")));
        assertFalse(new File(dcim, "IMG0001.JPG").exists());
    }
}
