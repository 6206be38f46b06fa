package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.common.HttpClient;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.camera2.CameraView;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment2;
import com.zenlavik.fnmulticam.fragment.livestream.LiveStreamLaunchFragment;
import com.zenlavik.fnmulticam.fragment.setting.SettingsFragment;
import com.zenlavik.fnmulticam.fragment.teach.FirstEnterFragment;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.media.player.video.FNVideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import camera.CameraServer;

/**
 * The live screen and the phone as a camera from the app's start: the empty view, a remote camera in the app
 * and behind the licence check (the stand-in camera), the phone's camera joined through the camera list.
 * The phone's screen is the app's design size (1080 x 1920 px), which the quick settings panel's fixed sizes need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LiveFragmentTest {
    /** The phone's back camera: its picture callback hands over a JPEG, later on the main thread, as a phone's does. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        static PhoneCamera previewing;

        @RealObject
        private Camera camera;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            MyApplication.postToMainThread(() -> jpeg.onPictureTaken(out.toByteArray(), camera));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private CameraServer server;

    @After
    public void disconnect() {
        for (CameraDevice camera : CameraDevice.getConnectedDevices()) {
            camera.startCapture(false);
        }
        if (server != null) {
            server.stop();
        }
        ShadowCamera.clearCameraInfo();
        DialogBuilder.dismissCurrentDialog();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        click(view(id));
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the record/photo button once it takes taps again (it is greyed out while a command runs; the
     * command's thread may show its result before the greying out it posted has run).
     */
    private void tapAction() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> view(R.id.img_action).isEnabled());
        click(R.id.img_action);
    }

    /** The live screen's last-file view (the player has a thumbnail view of its own). */
    private ImageView thumbnail() {
        return ((View) view(R.id.img_action).getParent()).findViewById(R.id.img_thumb);
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.top(activity) instanceof LiveFragment);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int shown(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private RemoteCameraHandler standInCamera() throws Exception {
        server = new CameraServer(folder.newFolder("card"), 0);
        return new RemoteCameraHandler(null, null, "127.0.0.1:" + server.getPort());
    }

    @Test
    public void emptyViewOffersItsEntriesAndOpensTheCameraList() {
        activity = AppHost.startAtLive();
        assertEquals(View.VISIBLE, view(R.id.rl_offline).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_online).getVisibility());

        click(R.id.img_website);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.img_mode);
        assertTrue(AppHost.top(activity) instanceof SettingsFragment);
        back();
        click(R.id.img_folder);
        assertTrue(AppHost.top(activity) instanceof FolderFragment2);
        back();
        click(R.id.img_live_stream_off_line);
        assertTrue(AppHost.top(activity) instanceof LiveStreamLaunchFragment);
        back();
        click(R.id.img_add);
        assertTrue(AppHost.top(activity) instanceof ConnectionFragment);
        back();
        click(R.id.img_teach);
        assertTrue(AppHost.top(activity) instanceof FirstEnterFragment);
    }

    @Test
    public void theMapComesOffTheLiveScreenWhenNoneIsGiven() {
        activity = AppHost.startAtLive();
        LiveGroupLayout group = view(R.id.group_layout);
        group.setMapView(null, LiveGroupLayout.MapViewMode.MAP_HIDE);
        assertNull(MapsHost.find(group, MapView2.class));
    }

    @Test
    public void recordTapInTheAppShowsTheRefusal() throws Exception {
        activity = AppHost.startAtLive();
        RemoteCameraHandler camera = standInCamera();
        // the licence check refuses the connect, and the camera's commands after it
        assertEquals(-2, (int) camera.disconnect().errorCode);
        camera.needsRefresh = true;
        CameraDevice.addDevice(camera, true);
        shadowOf(Looper.getMainLooper()).idle();

        tapAction();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.fn_msg_error_token_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.log.toString(), server.log.isEmpty());
    }

    @Test
    public void behindTheCheckRecordsSwitchesToPhotoInTheQuickSettingsAndTakesAPhoto() throws Exception {
        activity = AppHost.startAtLive();
        RemoteCameraHandler camera = AppHost.connect(AppHost.behindTheCheck(standInCamera()));
        assertEquals(View.VISIBLE, view(R.id.rl_online).getVisibility());
        RecordingStatusView status = view(R.id.ui_record_status);

        tapAction();
        await(() -> "Recording".equals(server.settings.get("Camera.Preview.MJPEG.status.record")) && status.isShown());
        assertTrue(((TextView) status.findViewById(R.id.txt_record_time)).getText().toString().startsWith("REC 00:0"));
        assertEquals(R.drawable.live_btn_video_recording, shown(view(R.id.img_action)));
        // no mode change while recording
        quickSetting(R.string.fn_title_photo_mode);
        assertEquals(activity.getString(R.string.fn_msg_stop_recording), ShadowToast.getTextOfLatestToast());
        assertEquals("VIDEO", server.settings.get("Camera.Menu.UIMode"));
        tapAction();
        await(() -> "Standby".equals(server.settings.get("Camera.Preview.MJPEG.status.record")) && !status.isShown());
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_video_record);

        quickSetting(R.string.fn_title_photo_mode);
        await(() -> "CAMERA".equals(server.settings.get("Camera.Menu.UIMode")));
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_photo_capture);
        assertEquals("4032x3024 12M", ((TextView) view(R.id.txt_resolution)).getText().toString());

        await(() -> !camera.isBusy());
        tapAction();
        await(() -> new File(folder.getRoot(), "card/DCIM/IMG0001.JPG").isFile());
    }

    /** The live view's video view. */
    private static FNVideoView player(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FNVideoView found = player(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof FNVideoView ? (FNVideoView) view : null;
    }

    /** The view under root that shows the given text. */
    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the quick settings panel and taps its item with the given title. */
    private void quickSetting(int title) {
        click(R.id.img_mode);
        QuickSettingLayout panel = view(R.id.quick_setting);
        assertTrue(panel.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = text(panel, activity.getString(title));
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void behindTheCheckTheLiveViewPlaysTheMjpegAndASnapshotSavesAFrame() throws Exception {
        activity = AppHost.startAtLive();
        RemoteCameraHandler camera = AppHost.connect(AppHost.behindTheCheck(standInCamera()));
        await(() -> player(camera.getStatusPanel()).isPlaying());

        click(R.id.img_snapshot);
        File snapshots = new File(MyApplication.mediaPath, "SNAPSHOT");
        await(() -> snapshots.list() != null && snapshots.list().length == 1 && ShadowToast.getTextOfLatestToast() != null);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(snapshots.listFiles()[0].getPath(), size);
        assertEquals(320, size.outWidth);
        assertEquals(activity.getString(R.string.fn_msg_capture_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void behindTheCheckLeavingTheLiveScreenWhileItsViewLoadsAgainCrashesNothing() throws Exception {
        activity = AppHost.startAtLive();
        RemoteCameraHandler camera = AppHost.connect(AppHost.behindTheCheck(standInCamera()));
        await(() -> player(camera.getStatusPanel()).isPlaying());
        // back on the live screen its view loads again, and the folder button leaves it at once
        for (int round = 0; round < 20; round++) {
            click(R.id.img_folder);
            back();
        }
        await(() -> player(camera.getStatusPanel()).isPlaying());
    }

    @Test
    public void behindTheCheckAPlayingReportAfterTheLiveScreenLeftCrashesNothing() throws Exception {
        activity = AppHost.startAtLive();
        RemoteCameraHandler camera = AppHost.connect(AppHost.behindTheCheck(standInCamera()));
        RemoteCameraView view = (RemoteCameraView) camera.getStatusPanel();
        await(() -> player(view).isPlaying());
        // the stream stops, its loading overlay shows, and the screen is left before the player reports again
        view.hideStatus();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.img_folder);
        // the player's report comes late, to the view the live screen let go of
        view.onPlaying();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button on the camera itself: the stand-in changes as its own command says, and tells the app. */
    private void pressOnTheCamera(String property, String value) throws IOException {
        HttpClient.send(new URL("http://127.0.0.1:" + server.getPort() + "/cgi-bin/Config.cgi?action=set&property=" + property + "&value=" + value), "GET", null, null, 5000);
    }

    @Test
    public void behindTheCheckTheRecordingStatusFollowsTheCameraNotifications() throws Exception {
        activity = AppHost.startAtLive();
        AppHost.connect(AppHost.behindTheCheck(standInCamera()));
        RecordingStatusView status = view(R.id.ui_record_status);
        assertFalse(status.isShown());

        // someone presses record on the camera itself, then again
        pressOnTheCamera("Video", "record");
        await(status::isShown);
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_video_recording);
        pressOnTheCamera("Video", "record");
        await(() -> !status.isShown());
        // switches it to photos
        pressOnTheCamera("UIMode", "CAMERA");
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_photo_capture);
        // and takes a photo, which it announces: the app fetches the file, and the last-file view shows it
        pressOnTheCamera("Video", "capture");
        await(() -> new File(MyApplication.mediaPath, "IMG0001.JPG").isFile());
        await(() -> thumbnail().isShown() && ((BitmapDrawable) thumbnail().getDrawable()).getBitmap() != null);
    }

    @Test
    public void behindTheCheckACameraWithoutARecordStatusSwitchesBackToVideo() throws Exception {
        activity = AppHost.startAtLive();
        RemoteCameraHandler camera = standInCamera();
        // a camera that offers the mode setting but no record status
        server.settings.remove("Camera.Preview.MJPEG.status.record");
        AppHost.connect(AppHost.behindTheCheck(camera));
        pressOnTheCamera("UIMode", "CAMERA");
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_photo_capture);
        pressOnTheCamera("UIMode", "VIDEO");
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_video_record);
    }

    private static File[] media(String prefix) {
        File[] found = new File(MyApplication.mediaPath).listFiles((dir, name) -> name.startsWith(prefix));
        return found != null ? found : new File[0];
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void phoneCameraAsksForPermissionThenPreviewsTakesAPhotoAndRecords() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        activity = AppHost.startAtLive();
        click(R.id.img_add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View phoneRow = (View) text(view(R.id.lv), activity.getString(R.string.fn_title_camera_local)).getParent();

        // without the camera and microphone permissions the connect asks for them
        click(phoneRow.findViewById(R.id.img_connection));
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        await(() -> Arrays.equals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(CameraDevice.getConnectedDevices().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        click(phoneRow.findViewById(R.id.img_connection));
        await(() -> CameraDevice.getConnectedDevices().size() == 1);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.top(activity) instanceof LiveFragment);
        CameraView preview = (CameraView) CameraDevice.getConnectedDevices().get(0).getStatusPanel();
        TextureView texture = (TextureView) preview.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        assertTrue(PhoneCamera.previewing.isPreviewing());

        quickSetting(R.string.fn_title_photo_mode);
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_photo_capture);
        tapAction();
        await(() -> media("JPG_").length == 1 && thumbnail().isShown());
        assertTrue(((BitmapDrawable) thumbnail().getDrawable()).getBitmap() != null);

        quickSetting(R.string.fn_title_video_mode);
        await(() -> shown(view(R.id.img_action)) == R.drawable.live_btn_video_record);
        tapAction();
        RecordingStatusView status = view(R.id.ui_record_status);
        await(() -> media("MOV_").length == 1 && status.isShown());
        tapAction();
        await(() -> !status.isShown() && shown(view(R.id.img_action)) == R.drawable.live_btn_video_record);
        assertTrue(media("MOV_")[0].isFile());
    }
}
