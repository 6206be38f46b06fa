/*
 * Gives the OTA tests a local OtaServer, publishes its address through the static ApiUrls.BASE,
 * and builds the JSON records and file bytes loaded into it. The records are built by
 * concatenation, so arguments go in unescaped and must contain no quote or backslash.
 */
package com.zenlavik.ota;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/** The OTA tests' local replacement of the OTA server, and the records and file they give it. */
public class OtaFixtures {
    /** Starts the replacement, where the app looks for the server. */
    public static OtaServer start() throws IOException {
        // Port 0 lets the system pick a free port, which base() then reflects.
        OtaServer server = new OtaServer(0);
        ApiUrls.BASE = server.base();
        // the tasks' background work runs at once on the calling thread; their results come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /** An app release record, its file under /files/. */
    public static String release(int id, String version, String description, String filename, String createdAt) {
        return "{\"id\":" + id + ",\"client_id\":\"c\",\"version\":\"" + version + "\",\"description\":\"" + description
                + "\",\"filename\":\"" + filename + "\",\"download_url\":\"/files/" + filename + "\",\"store_url\":\"\","
                + "\"created_at\":\"" + createdAt + "\",\"updated_at\":\"\"}";
    }

    /** The firmware record of id 1: CAM-X 1.9.4, made 2026-02-01, its file /files/fw.bin. */
    public static String firmware(String updatedAt) {
        return "{\"id\":\"1\",\"name\":\"CAM-X\",\"version\":\"1.9.4\",\"description\":\"\",\"filename\":\"fw.bin\","
                + "\"download_url\":\"/files/fw.bin\",\"created_at\":\"2026-02-01\",\"updated_at\":\"" + updatedAt + "\"}";
    }

    /** A firmware file of 600 KiB, each byte the low byte of its position. */
    public static byte[] firmwareFile() {
        // That is 614,400 bytes. The cast keeps the low 8 bits, so the pattern repeats every 256
        // bytes, 2,400 times, and any shift of the data that is not a multiple of 256 changes the
        // content.
        byte[] data = new byte[600 * 1024];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        return data;
    }
}
