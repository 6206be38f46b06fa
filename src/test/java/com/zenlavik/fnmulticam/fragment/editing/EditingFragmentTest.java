package com.zenlavik.fnmulticam.fragment.editing;

import static com.alrivel.fnediting.FNEditingManagerTest.durationSeconds;
import static com.alrivel.fnediting.FNEditingManagerTest.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alrivel.fnediting.clips.DrawingClip;
import com.alrivel.fnediting.clips.VideoClip;
import com.alrivel.fnediting.clips.VideoTrimClip;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.editing.player.FNVideoView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.TextItemView;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment2;
import com.zenlavik.fnmulticam.fragment.folder.GridItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The editing screens as a user reaches them from the live screen; media are made with Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingFragmentTest {
    private MainActivity activity;

    /** The phone's microphone: what it records goes into the file the recorder was given. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                media(getOutputPath(), "-f", "lavfi", "-i", "sine=duration=3", "-c:a", "aac");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's window closes after each test, as the phone closes it; views that cache themselves let go. */
    @After
    public void closeWindow() {
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** Taps the first row or cell of a list, grid or dialog that shows the text. */
    private static boolean click(View view, String text) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        if (view.hasOnClickListeners() && shows(view, text)) {
            click(view);
            return true;
        }
        if (view.getParent() instanceof AbsListView && shows(view, text)) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, position);
            idle();
            return true;
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps the named files in the folder screen's shown list. */
    private void pick(String... names) {
        for (String name : names)
            assertTrue(name, pick(AppHost.top(activity).getView(), name));
    }

    private static boolean pick(View view, String name) {
        if (view instanceof AbsListView && view.isShown() && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof GridItem && ((GridItem) item).mediaFile != null && name.equals(((GridItem) item).mediaFile.name)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    idle();
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (pick(((ViewGroup) view).getChildAt(i), name)) return true;
        return false;
    }

    /** A finger drawn across the view at mid height. */
    private static void drag(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** Makes a media file with ffmpeg and tells the phone's decoders (Robolectric's shadows) what it holds. */
    private static void media(String path, String... input) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(input));
        cmd.add(path);
        sh(cmd.toArray(new String[0]));
        String ms = String.valueOf(Math.round(1000 * durationSeconds(path)));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(ms), 0));
    }

    private static void video(String name) throws Exception {
        String path = MyApplication.mediaPath + name;
        media(path, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=6", "-f", "lavfi", "-i", "sine=duration=6", "-pix_fmt", "yuv420p");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
    }

    /** Live screen → folder launcher → its editing row → video or photo → the files picked there. */
    private View editFromLauncher(String type, String... files) {
        click(view(R.id.img_folder));
        assertTrue(AppHost.top(activity) instanceof FolderFragment2);
        click(AppHost.top(activity).getView(), activity.getString(R.string.fn_editing_entrance));
        assertTrue(AppHost.top(activity) instanceof LaunchFragment);
        click(AppHost.top(activity).getView(), type);
        pick(files);
        click(view(R.id.img_right1));
        assertTrue(AppHost.top(activity) instanceof EditingFragment);
        return AppHost.top(activity).getView();
    }

    private static GridView grid(View screen) {
        return (GridView) screen.findViewById(R.id.function_information_gridview);
    }

    private static void tapCell(View screen, int position) {
        click(grid(screen).getChildAt(position).findViewById(R.id.file_list_adapter_ll));
    }

    /** Save → a resolution → the export runs on its worker while the main looper turns; returns the share dialog. */
    private Dialog export(String resolution, View progress) throws Exception {
        click(view(R.id.image_icon1));
        Dialog save = ShadowDialog.getLatestDialog();
        click(save.getWindow().getDecorView(), resolution);
        click(save.findViewById(R.id.btn3));
        boolean progressShown = false;
        long deadline = System.currentTimeMillis() + 120_000;
        while (ShadowDialog.getLatestDialog() == save && System.currentTimeMillis() < deadline) {
            progressShown |= progress.getVisibility() == View.VISIBLE;
            idle();
            Thread.sleep(20);
        }
        assertTrue("progress shown", progressShown);
        assertEquals(View.GONE, progress.getVisibility());
        return ShadowDialog.getLatestDialog();
    }

    private static File exported(String extension) {
        for (File file : new File(MyApplication.editingPath).listFiles())
            if (file.getName().endsWith(extension)) return file;
        throw new AssertionError("no " + extension + " in the editing folder");
    }

    @Test
    public void twoVideosTrimmedMutedAndTitledExportToAnMp4ThatIsShared() throws Exception {
        activity = AppHost.startAtLive();
        video("a.mp4");
        video("b.mp4");
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View screen = editFromLauncher(activity.getString(R.string.fn_editing_launch_video_title), "a.mp4", "b.mp4");
        assertEquals(2, EditingFragment.videoClips.size());

        // Trim the first clip: its start thumb dragged a tenth of the bar to the right, then confirmed.
        click(screen.findViewById(R.id.function_editing));
        View thumbs = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.function_information_range_seek_bar)).getChildAt(1)).getChildAt(1);
        drag(thumbs, 15, 15 + (thumbs.getWidth() - 40) / 10f);
        click(view(R.id.image_icon1));
        // Mute the second.
        tapCell(screen, 1);
        click(screen.findViewById(R.id.function_mute));
        click(view(R.id.image_icon1));
        VideoClip first = EditingFragment.videoClips.get(0), second = EditingFragment.videoClips.get(1);
        assertEquals(600, first.getStartTime());
        assertFalse(first.isMute());
        assertTrue(second.isMute());

        // Back to the preview, then a text over the whole timeline.
        click(view(R.id.img_left1));
        click(screen.findViewById(R.id.function_text));
        tapCell(screen, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_text)).setText("Hello");
        click(dialog.findViewById(R.id.btn3));
        assertEquals("Hello", EditingFragment.textClips.get(0).getText());
        assertEquals(11400, EditingFragment.textClips.get(0).getEndTime());
        click(view(R.id.img_left1));

        // Play and pause, once the phone has given each player its surface.
        FNVideoView player = (FNVideoView) screen.findViewById(R.id.edit_fragment_fnvv);
        for (int i = 0; i < player.getChildCount(); i++)
            ((TextureView) ((ViewGroup) player.getChildAt(i)).getChildAt(0)).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        // While it plays the player polls its position with no delay, so the looper turns only after the pause.
        assertTrue(screen.findViewById(R.id.function_information_img_play_pause).performClick());
        assertTrue(player.isVideoPlaying());
        click(screen.findViewById(R.id.function_information_img_play_pause));
        assertFalse(player.isVideoPlaying());
        // each screen above built its players anew: only the two of the timeline shown are not released
        assertEquals(2, players.stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count());

        Dialog share = export(activity.getString(R.string.fn_editing_item_resolution_low), screen.findViewById(R.id.edit_fragment_progress));
        File mp4 = exported(".mp4");
        assertEquals(11.4f, durationSeconds(mp4.getPath()), 0.2f);
        assertEquals(activity.getString(R.string.fn_dialog_share_title), ((TextView) share.findViewById(R.id.title)).getText().toString());
        click(share.findViewById(R.id.btn3));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getAbsolutePath()));
    }

    @Test
    public void aTextChangedToALineBreakAloneStaysOnTheVideo() throws Exception {
        activity = AppHost.startAtLive();
        video("a.mp4");
        View screen = editFromLauncher(activity.getString(R.string.fn_editing_launch_video_title), "a.mp4");
        click(screen.findViewById(R.id.function_text));
        tapCell(screen, 0);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.ed_text)).setText("Hello");
        click(add.findViewById(R.id.btn3));

        // A double tap on the text, away from its corner handles, opens the change dialog.
        ViewGroup drawing = (ViewGroup) screen.findViewById(R.id.edit_fragment_draw_view);
        TextItemView text = (TextItemView) drawing.getChildAt(drawing.getChildCount() - 1);
        float x = text.topLeft.x + 60, y = text.bottomRight.y + 60;
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
        Dialog change = ShadowDialog.getLatestDialog();
        assertNotSame(add, change);
        ((EditText) change.findViewById(R.id.ed_text)).setText("\n");
        click(change.findViewById(R.id.btn3));
        // The text is measured again 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("\n", ((TextView) text.getChildAt(0)).getText().toString());
    }

    @Test
    public void photoFromThePreviewGetsAStickerAndADrawnLineAndExportsAJpg() throws Exception {
        activity = AppHost.startAtLive();
        sh("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=blue:size=640x480", "-frames:v", "1", MyApplication.mediaPath + "p.jpg");
        // Folder launcher → the phone's folder → the photo's preview → its menu's Edit.
        click(view(R.id.img_folder));
        click(AppHost.top(activity).getView(), activity.getString(R.string.fn_title_phone_app_folder));
        pick("p.jpg");
        click(view(R.id.img_right1));
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        assertTrue(click(windows.get(windows.size() - 1), activity.getString(R.string.fn_editing_entrance)));
        assertTrue(AppHost.top(activity) instanceof EditingFragment);
        View screen = AppHost.top(activity).getView();

        // A sticker from the picker (the assets' stickers, then "add").
        click(screen.findViewById(R.id.function_photo_image));
        tapCell(screen, 0);
        assertTrue(AppHost.top(activity) instanceof ChooseImageFragment);
        GridView stickers = (GridView) AppHost.top(activity).getView().findViewById(R.id.header_grid_view);
        assertEquals(4, stickers.getChildCount());
        click(stickers.getChildAt(0).findViewById(R.id.add_image));
        assertTrue(AppHost.top(activity) instanceof EditingFragment);
        assertEquals(1, EditingFragment.imageClips.size());
        screen = AppHost.top(activity).getView();
        click(view(R.id.img_left1));

        // A thick green line drawn across the photo.
        click(screen.findViewById(R.id.function_photo_draw_line));
        tapCell(screen, 0);
        View colours = screen.findViewById(R.id.function_information_color_bar), thickness = screen.findViewById(R.id.function_information_thickness);
        drag(colours, 2 * (colours.getWidth() / 8), 2 * (colours.getWidth() / 8));
        drag(thickness, 0, thickness.getWidth() / 2f);
        ViewGroup drawing = (ViewGroup) screen.findViewById(R.id.edit_fragment_draw_view);
        View pad = drawing.getChildAt(drawing.getChildCount() - 1);
        drag(pad, 10, pad.getWidth() - 10);
        click(view(R.id.image_icon1));
        DrawingClip line = EditingFragment.drawLineClips.get(0);
        assertEquals(Color.GREEN, line.getDrawLineColor());
        assertTrue(line.getDrawLineThickness() > 20);
        click(view(R.id.img_left1));

        export(activity.getString(R.string.fn_editing_item_resolution_high), screen.findViewById(R.id.edit_fragment_progress));
        Bitmap jpg = BitmapFactory.decodeFile(exported(".jpg").getPath());
        boolean blue = false, pink = false, green = false;
        for (int x = 0; x < jpg.getWidth(); x += 2)
            for (int y = 0; y < jpg.getHeight(); y += 2) {
                int c = jpg.getPixel(x, y);
                blue |= Color.blue(c) > 200 && Color.red(c) < 50 && Color.green(c) < 50;
                pink |= Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) > 60 && Color.blue(c) < 140;
                green |= Color.green(c) > 200 && Color.red(c) < 80 && Color.blue(c) < 80;
            }
        assertTrue("photo", blue);
        assertTrue("sticker", pink);
        assertTrue("line", green);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordedVoiceOverBecomesAMusicClip() throws Exception {
        View recorder = openRecorder();
        assertTrue(AppHost.top(activity) instanceof RecorderFragment);

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        click(recorder.findViewById(R.id.btn_record_stop));
        click(recorder.findViewById(R.id.btn_record_stop));
        click(recorder.findViewById(R.id.btn_play));
        assertTrue(players.get(players.size() - 1).isPlaying());
        click(view(R.id.img_right1));

        assertTrue(AppHost.top(activity) instanceof EditingFragment);
        VideoTrimClip music = EditingFragment.audioClips.get(0);
        assertTrue(music.getPath().startsWith(MyApplication.recordPath));
        assertEquals(3000, music.getOriginalDuration(), 100);
        assertTrue(EditingFragment.allClips.contains(music));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void confirmingDuringASecondTakeStopsItAndHandsOnTheFinishedTake() throws Exception {
        View recorder = openRecorder();
        click(recorder.findViewById(R.id.btn_record_stop));
        click(recorder.findViewById(R.id.btn_record_stop));
        click(recorder.findViewById(R.id.btn_record_stop));
        click(view(R.id.img_right1));

        assertTrue(AppHost.top(activity) instanceof EditingFragment);
        assertEquals(3000, EditingFragment.audioClips.get(0).getOriginalDuration(), 100);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aPlaybackErrorOfTheRecordedVoiceLeavesTheRecorderRunning() throws Exception {
        View recorder = openRecorder();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        click(recorder.findViewById(R.id.btn_record_stop));
        click(recorder.findViewById(R.id.btn_record_stop));
        click(recorder.findViewById(R.id.btn_play));

        // The phone's player fails while the take plays.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        click(recorder.findViewById(R.id.btn_record_stop));
        assertTrue(AppHost.top(activity) instanceof RecorderFragment);
    }

    /** The voice-over recorder, from a video's editing screen, with the microphone allowed. */
    private View openRecorder() throws Exception {
        activity = AppHost.startAtLive();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        video("a.mp4");
        View screen = editFromLauncher(activity.getString(R.string.fn_editing_launch_video_title), "a.mp4");
        click(screen.findViewById(R.id.function_music));
        tapCell(screen, 0);
        // The music page's first cell records.
        click(AppHost.top(activity).getView(), activity.getString(R.string.fn_function_bar_music_record_record_title));
        return AppHost.top(activity).getView();
    }

    @Test
    public void givingUpAsksFirstAndReturnsToTheFolderLauncher() throws Exception {
        activity = AppHost.startAtLive();
        video("a.mp4");
        editFromLauncher(activity.getString(R.string.fn_editing_launch_video_title), "a.mp4");
        Fragment editing = AppHost.top(activity);

        click(view(R.id.img_left1));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn1));
        assertTrue(AppHost.top(activity) == editing);
        assertEquals(1, EditingFragment.videoClips.size());

        click(view(R.id.img_left1));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn3));
        assertTrue(AppHost.top(activity) instanceof FolderFragment2);
        assertTrue(EditingFragment.allClips.isEmpty() && EditingFragment.videoClips.isEmpty());
    }

    @Test
    public void aTrimKeepsFiveSecondsDeletingAVideoClampsTheTextAndTheLastVideoStays() throws Exception {
        activity = AppHost.startAtLive();
        video("a.mp4");
        video("b.mp4");
        View screen = editFromLauncher(activity.getString(R.string.fn_editing_launch_video_title), "a.mp4", "b.mp4");
        click(screen.findViewById(R.id.function_text));
        tapCell(screen, 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn3));
        assertEquals(12000, EditingFragment.textClips.get(0).getEndTime());
        click(view(R.id.img_left1));

        // The start thumb pulled to the far end stops where 5 s of the 6 s clip are left.
        click(screen.findViewById(R.id.function_editing));
        View thumbs = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.function_information_range_seek_bar)).getChildAt(1)).getChildAt(1);
        drag(thumbs, 15, thumbs.getWidth());
        click(view(R.id.image_icon1));
        VideoClip first = EditingFragment.videoClips.get(0);
        assertTrue(first.getStartTime() > 0 && first.getTrimDuration() >= 5000);

        tapCell(screen, 1);
        click(grid(screen).getChildAt(1).findViewById(R.id.file_list_adapter_delete));
        assertEquals(1, EditingFragment.videoClips.size());
        assertEquals(first.getTrimDuration(), EditingFragment.textClips.get(0).getEndTime());

        tapCell(screen, 0);
        click(grid(screen).getChildAt(0).findViewById(R.id.file_list_adapter_delete));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.fn_dialog_delete_video_warning_title)));
        assertEquals(1, EditingFragment.videoClips.size());
    }

    @Test
    public void aDeniedMicrophoneAsksAgainOrLeavesTheRecorder() throws Exception {
        activity = AppHost.startAtLive();
        video("a.mp4");
        View screen = editFromLauncher(activity.getString(R.string.fn_editing_launch_video_title), "a.mp4");
        click(screen.findViewById(R.id.function_music));
        tapCell(screen, 0);
        Fragment folder = AppHost.top(activity);
        click(folder.getView(), activity.getString(R.string.fn_function_bar_music_record_record_title));
        Object request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        String[] asked = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        Dialog denied = ShadowDialog.getLatestDialog();
        click(denied.findViewById(R.id.btn3));
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotSame(denied, ShadowDialog.getLatestDialog());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn1));
        assertTrue(AppHost.top(activity) == folder);
    }
}
