/*
 * Runs FNEditingManager end to end under Robolectric with native graphics: real media made by the
 * ffmpeg command line are exported, and the results are checked with ffprobe and decoded bitmaps.
 * Every export runs startEditing on a worker thread while the test thread drains the main looper.
 * The shared callback records start, cancel and complete in order, plus every progress value. Each
 * test uses a fresh manager and fresh temporary files.
 */
package com.alrivel.fnediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.alrivel.fnediting.clips.PhotoClip;
import com.alrivel.fnediting.clips.TextClip;
import com.alrivel.fnediting.clips.VideoClip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FNEditingManagerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Event names in the order the callback received them; the tests compare the whole list.
     */
    private final ArrayList<String> events = new ArrayList<>();
    private final ArrayList<Float> progress = new ArrayList<>();

    private final EditingCallback callback = new EditingCallback() {
        @Override public void onStart() { events.add("start"); }
        @Override public void onProgress(float value) { progress.add(value); }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onComplete() { events.add("complete"); }
    };

    /** Runs ffmpeg (or ffprobe) and returns what it printed. */
    public static String sh(String... cmd) throws Exception {
        // stderr is merged into the output so a failure message shows what the tool printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing stdin keeps the tool from waiting on input.
        p.getOutputStream().close();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String l = r.readLine(); l != null; l = r.readLine()) out.append(l).append('\n');
        // A nonzero exit fails the test, with the printed output as the message.
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString().trim();
    }

    /** The media file's duration in seconds, as ffprobe reads it. */
    public static float durationSeconds(String path) throws Exception {
        // csv=p=0 prints the bare number, such as 2.000000, which parseFloat reads.
        return Float.parseFloat(sh("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path));
    }

    private VideoClip clip(String name) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // A 2-second 160x120 test pattern at 10 frames per second with a sine tone, so each clip
        // has both video and sound.
        sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p", path);
        // The shadow retriever is given the duration, rotation and size that ffmpeg wrote.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        return new VideoClip().setSource(path);
    }

    private PhotoClip photo(String name, String colour) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // Writes one 320x240 frame filled with the given colour.
        sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=" + colour + ":size=320x240", "-frames:v", "1", path);
        return new PhotoClip().setSource(path);
    }

    /** Exports as the app does: on a worker, while the main looper draws the overlays. */
    private String export(FNEditingManager manager, EditingMode mode, ArrayList list, int width, int height) throws Exception {
        return export(manager, mode, list, width, height, tmp.newFolder().getPath() + "/");
    }

    private String export(FNEditingManager manager, EditingMode mode, ArrayList list, int width, int height, String folder) throws Exception {
        // A one-element array lets the lambda hand its result back.
        String[] result = new String[1];
        Thread worker = new Thread(() -> result[0] = manager.startEditing(mode, list, 2, folder, width, height));
        worker.start();
        while (worker.isAlive()) {
            // Idling the main looper runs the overlay drawing the export posts there; without it
            // the worker would wait for work that never runs.
            shadowOf(Looper.getMainLooper()).idle();
            // join(10) returns within 10 ms, so the looper is idled again while the worker is
            // still running.
            worker.join(10);
        }
        return result[0];
    }

    @Test
    public void exportJoinsMutedAndTrimmedClipsIntoOneMp4WithSoundAndASecondExportHoldsOnlyItsOwnEdits() throws Exception {
        VideoClip muted = clip("a.mp4");
        muted.setMute(true);
        VideoClip trimmed = clip("b.mp4");
        trimmed.setStartTime(500);
        trimmed.setEndTime(1500);
        FNEditingManager manager = new FNEditingManager();
        manager.setOnEditingProcessListener(callback);
        ArrayList clips = new ArrayList<>(Arrays.asList(muted, trimmed));
        String folder = tmp.newFolder().getPath() + "/";

        // The first clip gives 2 s and the second its 500 to 1500 ms window, 1 s, so about 3 s is
        // expected.
        String out = export(manager, EditingMode.VIDEO_EDITING, clips, 160, 120, folder);

        assertTrue(out, out.endsWith(".mp4") && new File(out).isFile());
        float seconds = durationSeconds(out);
        assertEquals(3.0f, seconds, 0.15f);
        // the first clip is muted, the second keeps its sound
        assertEquals("audio", sh("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out));
        assertEquals(Arrays.asList("start", "complete"), events);
        // More than three progress reports arrive, and the last one is exactly 100.
        assertTrue(progress.toString(), progress.size() > 3 && progress.get(progress.size() - 1) == 100f);

        // the app exports to one folder, naming each file by the second
        muted.setEndTime(1000);
        trimmed.setEndTime(1000);
        // The clips now give 1 s plus the 500 to 1000 ms window, 1.5 s; advancing the clock a
        // second gives the new file a different name in the same folder, so the duration read
        // belongs to this export.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(1.5f, durationSeconds(export(manager, EditingMode.VIDEO_EDITING, clips, 160, 120, folder)), 0.15f);
    }

    @Test
    public void textOnPhotoGivesJpgOfRequestedSizeAndEachExportUsesItsOwnPhoto() throws Exception {
        TextClip text = new TextClip("Hi", 0, 0, 40, Color.WHITE, Typeface.DEFAULT, 0, 0);
        text.createView(RuntimeEnvironment.getApplication());
        FNEditingManager manager = new FNEditingManager();

        String red = export(manager, EditingMode.PHOTO_EDITING, new ArrayList<>(Arrays.asList(photo("red.jpg", "red"), text)), 640, 480);
        String blue = export(manager, EditingMode.PHOTO_EDITING, new ArrayList<>(Arrays.asList(photo("blue.jpg", "blue"))), 640, 480);

        Bitmap redOut = BitmapFactory.decodeFile(red);
        // 640x480 was requested, yet a 480x360 JPEG is expected, still 4:3.
        assertEquals(480, redOut.getWidth());
        assertEquals(360, redOut.getHeight());
        // The pixel at 400,300 lies away from the text at the top left, so it shows the red photo.
        assertTrue(Color.red(redOut.getPixel(400, 300)) > 200);
        boolean textShown = false;
        // White text has a high green channel and the red background a low one, so a bright green
        // pixel in the top-left 40x40 area marks the text.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) textShown |= Color.green(redOut.getPixel(x, y)) > 200;
        assertTrue("white text at the top left", textShown);
        // The second export has no text and must show its own blue photo, not the first red one.
        assertTrue(Color.blue(BitmapFactory.decodeFile(blue).getPixel(400, 300)) > 200);
    }

    @Test
    public void clipThatFfmpegCannotReadEndsInCancelWithNoPath() throws Exception {
        VideoClip broken = clip("broken.mp4");
        // The file is overwritten after its metadata was registered, so it still looks like a
        // 2-second clip until ffmpeg reads it.
        Files.write(new File(broken.getPath()).toPath(), "not a video".getBytes());
        FNEditingManager manager = new FNEditingManager();
        manager.setOnEditingProcessListener(callback);

        assertNull(export(manager, EditingMode.VIDEO_EDITING, new ArrayList<>(Arrays.asList(broken)), 160, 120));
        assertEquals(Arrays.asList("start", "cancel"), events);
    }

    @Test
    public void emptyClipListEndsInCancel() {
        FNEditingManager manager = new FNEditingManager();
        manager.setOnEditingProcessListener(callback);
        // With no clips, null comes back on the calling thread with only a cancel event, no start.
        assertNull(manager.startEditing(EditingMode.VIDEO_EDITING, new ArrayList(), 0, tmp.getRoot().getPath() + "/", 640, 480));
        assertEquals(Arrays.asList("cancel"), events);
    }
}
