/*
 * Runs OtaManager and AuthManager against the local server from OtaFixtures, which setUp starts
 * anew for each test. The client callback records what it gets into the test's fields: start,
 * cancelled, finished and failed as strings in events, percentages in progress, and the result
 * flag with the SoftwareInfo or FirmwareInfo of a check. Each check is followed by idle() so that
 * results posted to the main looper arrive before the fields are read.
 */
package com.zenlavik.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app and firmware updates, library part: OtaManager and AuthManager against the local replacement of the OTA server. */
@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();
    private OtaServer server;
    private OtaManager manager;
    private boolean cancelOnProgress;
    /**
     * This is boxed, so null means no result arrived. assertTrue or assertFalse on null fails with
     * a NullPointerException from unboxing, not with an assertion message.
     */
    private Boolean success;
    private SoftwareInfo software;
    private FirmwareInfo firmware;

    @Before
    public void setUp() throws Exception {
        server = OtaFixtures.start();
        manager = new OtaManager(context, new Callbacks.ClientCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onProgress(long percent) {
                progress.add(percent);
                // Cancels from inside the download's own progress report, on the first report
                // after the flag is set.
                if (cancelOnProgress) manager.cancelDownload();
            }
            @Override public void onDeviceResult(boolean ok, FirmwareInfo info) { success = ok; firmware = info; }
            @Override public void onRequestResult(boolean ok, SoftwareInfo info) { success = ok; software = info; }
            @Override public void onCancelled() { events.add("cancelled"); }
            @Override public void onFinished() { events.add("finished"); }
            @Override public void onFailed() { events.add("failed"); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkSoftwareReportsTheNewestRelease() throws Exception {
        // Release 2 is newer by both version and created_at, so this test does not tell which of
        // the two decides the newest.
        server.addRelease(OtaFixtures.release(1, "2.0.1", "old", "a.apk", "2026-01-05 10:00:00"));
        server.addRelease(OtaFixtures.release(2, "2.1.0", "new", "b.apk", "2026-03-01 10:00:00"));
        manager.checkSoftware();
        idle();
        assertTrue(success);
        assertEquals("2.1.0", software.version);
        // The record's relative download_url comes back prefixed with the server base.
        assertEquals(server.base() + "/files/b.apk", software.downloadUrl);
    }

    @Test
    public void checkFirmwareReadsTheRecordOfTheId() throws Exception {
        server.addFirmware(OtaFixtures.firmware("2026-02-02"));
        manager.checkFirmware("1");
        idle();
        assertTrue(success);
        assertEquals("CAM-X", firmware.name);
        assertEquals("1.9.4", firmware.version);
        assertEquals(server.base() + "/files/fw.bin", firmware.downloadUrl);
    }

    @Test
    public void downloadWritesTheFileWithProgressAndACancelStopsIt() throws Exception {
        byte[] data = OtaFixtures.firmwareFile();
        server.addFile("/files/fw.bin", data);

        // No idle follows: the file, the progress reports and both events are in place by the time
        // downloadFile returns.
        manager.downloadFile(server.base() + "/files/fw.bin", "fw.bin");
        assertArrayEquals(data, Files.readAllBytes(new File(context.getFilesDir(), "fw.bin").toPath()));
        assertEquals(100L, (long) progress.get(progress.size() - 1));
        assertEquals("[start, finished]", events.toString());

        events.clear();
        progress.clear();
        cancelOnProgress = true;
        manager.downloadFile(server.base() + "/files/fw.bin", "fw2.bin");
        assertEquals("[start, cancelled]", events.toString());
        assertTrue(progress.get(progress.size() - 1) < 100);
        // File.length() is 0 for a missing file, so this check also passes if the partial file is
        // deleted after the cancel.
        assertTrue(new File(context.getFilesDir(), "fw2.bin").length() < data.length);
    }

    @Test
    public void serverErrorsReachTheFailureCallbacks() {
        // No firmware record with id 7 was added, so the check reports failure with null info.
        manager.checkFirmware("7");
        idle();
        assertFalse(success);
        assertNull(firmware);

        manager.downloadFile(server.base() + "/files/missing.bin", "missing.bin");
        // Only onFailed is reported for a file the server lacks; onStart is not.
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void theTokenRequestIsRefused() {
        final List<Object> result = new ArrayList<>();
        // The callback reads info.accessToken, so a refusal must still pass an info object; its
        // token prints as nothing in "[false, ]".
        new AuthManager(context).requestDeviceToken(context, (ok, info) -> {
            result.add(ok);
            result.add(info.accessToken);
        });
        idle();
        assertEquals("[false, ]", result.toString());
    }
}
