/*
 * Robolectric tests of the settings screen, covering both the app's own settings and a connected
 * camera's settings. newProcess runs before each test, and again in the middle of a test to act as
 * a restart. It clears the cached settings, the connected devices and any open dialog. The After
 * hook disconnects the camera and stops its server when a test started them. The row, status, open
 * and choose helpers find a row by its title among the list's laid-out children, open its dialog
 * and confirm a choice, idling the main looper after each click. App settings must survive a
 * restart, and camera settings must reach the CameraServer's settings map.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNSwitch;
import com.zenlavik.ota.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import camera.CameraServer;

/** The settings screen: app settings change and persist; camera rows send their command. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    /**
     * Only the camera tests set these; the After hook acts only on the ones that are non-null.
     */
    private CameraServer server;
    private RemoteCameraHandler camera;

    @Before
    public void newProcess() throws Exception {
        // a new process: the app settings are read again
        AppHost.resetAppSettings();
        CameraDevice.setConnectedDevices(new ArrayList<CameraDevice>());
        DialogBuilder.dismissCurrentDialog();
        // Reset before every test, like the other statics here, so each test starts from the same
        // loopback base URL.
        ApiUrls.BASE = "http://127.0.0.1:9";
    }

    @After
    public void disconnectAndStopTheCamera() {
        // disconnected as the camera list does it: its notification listener lets go of the port
        if (camera != null)
            camera.startCapture(false);
        if (server != null)
            server.stop();
    }

    /**
     * Clicks, then runs everything queued on the main looper, so the view state the caller checks
     * next is up to date.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen's row that shows the setting with this title. */
    private View row(String title) {
        // The settings list is the first child of the vp view group. Only rows that are laid out
        // are its children, so a title scrolled out of view is not found and null is returned.
        ListView list = (ListView) ((ViewGroup) AppHost.top(activity).getView().findViewById(R.id.vp)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.txt_type)).getText().toString()))
                return row;
        }
        return null;
    }

    private String status(String title) {
        // Throws a NullPointerException when no laid-out row has this title.
        return ((TextView) row(title).findViewById(R.id.txt_status)).getText().toString();
    }

    private void open(String title) {
        ListView list = (ListView) ((ViewGroup) AppHost.top(activity).getView().findViewById(R.id.vp)).getChildAt(0);
        View row = row(title);
        // Clicks the item at the row's adapter position, then idles so the row's dialog is
        // showing.
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an option in the dialog that is showing and confirms it. */
    private static void choose(String option) {
        // Takes the newest dialog as the open one. Every option whose label matches is clicked,
        // and btn1 is clicked even if none matched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = (ListView) dialog.findViewById(R.id.lv);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (option.equals(((TextView) options.getChildAt(i).findViewById(R.id.txt)).getText().toString()))
                click(options.getChildAt(i));
        }
        click(dialog.findViewById(R.id.btn1));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Sends a touch down and up at (1, 1) straight to the view, rather than calling
        // performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // the thumb slides in 30 ms steps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void openAppSettings() {
        // The img_mode button on the live screen opens the settings screen.
        activity = AppHost.startAtLive();
        click(activity.findViewById(R.id.img_mode));
        assertTrue(AppHost.top(activity) instanceof SettingsFragment);
    }

    @Test
    public void appSettingsChangeAndPersistAcrossARestart() throws Exception {
        openAppSettings();
        // a switch: reconnect to the camera on its own
        FNSwitch reconnect = (FNSwitch) row("Connect").findViewById(R.id.sw);
        // The switch is off after a fresh start.
        assertFalse(reconnect.isChecked());
        tap(reconnect);
        // The switch stores its state as "on" or "off" under auto_connect_setting, which is read
        // back here.
        AppHost.await(() -> Preferences.getString("auto_connect_setting", "off").equals("on"));
        // a choice: the speed unit
        open("Speed unit");
        choose("mph");
        AppHost.await(() -> status("Speed unit").equals("mph"));

        // Finishing the activity and running newProcess again stands for a restart, so the values
        // checked next must come back from storage.
        activity.finish();
        newProcess();
        openAppSettings();
        assertTrue(((FNSwitch) row("Connect").findViewById(R.id.sw)).isChecked());
        assertEquals("mph", status("Speed unit"));
    }

    /** Connects the camera as the connection dialog does, behind the check, and opens its settings from the list. */
    private void openCameraSettings() throws Exception {
        server = new CameraServer(folder.getRoot(), 0);
        // Sets the phone's Wi-Fi to the same SSID and BSSID that the handler is given below.
        AppHost.joinWifi("FNCAM", "0a:1b:2c:3d:4e:5f");
        activity = AppHost.startAtLive();
        click(activity.findViewById(R.id.img_add));
        camera = AppHost.behindTheCheck(new RemoteCameraHandler("FNCAM", "0a:1b:2c:3d:4e:5f", "127.0.0.1:" + server.getPort()));
        ConnectionDialog.connectToDevice(activity, camera);
        // connected, the camera's row has a settings button
        View[] settings = new View[1];
        AppHost.await(() -> {
            FNListView list = (FNListView) AppHost.top(activity).getView().findViewById(R.id.lv);
            for (int i = 0; i < list.getListChildCount(); i++) {
                View row = list.getChildView(i), button = row.findViewById(R.id.img_setting);
                boolean camerasRow = ((TextView) row.findViewById(R.id.txt_name)).getText().toString().equals("FNCAM");
                settings[0] = camerasRow && button.isShown() ? button : settings[0];
            }
            return settings[0] != null;
        });
        click(settings[0]);
        assertTrue(AppHost.top(activity) instanceof SettingsFragment);
    }

    // a screen tall enough that every camera row, the reset among them, shows unscrolled
    @Test
    @Config(qualifiers = "h640dp")
    public void cameraSettingDialogsSendTheirValues() throws Exception {
        openCameraSettings();
        // The app shows the values it read from the camera server.
        assertEquals("1920x1080 30P", status("Video resolution"));
        assertEquals("Auto", status("White balance"));
        open("White balance");
        choose("Daylight");
        AppHost.await(() -> status("White balance").equals("Daylight"));
        // The chosen value lands in the server's settings under Camera.Menu.AWB.
        assertEquals("Daylight", server.settings.get("Camera.Menu.AWB"));

        open("Camera Wi-Fi");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.ed_ssid);
        name.setText("");
        // the camera's limits: an empty name cannot be confirmed, and the hint says why
        assertFalse(dialog.findViewById(R.id.btn1).isEnabled());
        assertEquals("Wi-Fi name, 1-32 characters", ((TextView) dialog.findViewById(R.id.txt_ssid_hint)).getText().toString());
        // A name of 1 to 32 characters enables btn1 again, and the server then stores it under
        // Net.WIFI_AP.SSID.
        name.setText("NEWCAM");
        click(dialog.findViewById(R.id.btn1));
        AppHost.await(() -> "NEWCAM".equals(server.settings.get("Net.WIFI_AP.SSID")));
    }
}
