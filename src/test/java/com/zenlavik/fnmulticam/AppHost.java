package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zenlavik.ait.control.RequestSender;
import com.zenlavik.device.DeviceManager;
import com.zenlavik.device.RemoteDiscovery;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.map.service.LocationTrackService;
import com.zenlavik.net.CommandMessage;
import com.zenlavik.network.NetworkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays what the phone's system does for the app and Robolectric leaves to its caller: it creates the bound
 * service the manifest declares when the app binds it, and grants the permissions a user would grant.
 * The app's tests and the start command (README) start the app through it.
 */
public class AppHost {
    public static MainActivity start(boolean locationGranted) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationTrackService.class);
        LocationTrackService service = Robolectric.buildService(LocationTrackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
                service.onBind(intent));
        if (locationGranted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the app with its first run done (disclaimer accepted, guide seen), as it then opens: on the live screen. */
    public static MainActivity startAtLive() {
        Preferences.putBoolean("disclaimer_permanent", false);
        Preferences.putBoolean("first_enter", false);
        MainActivity activity = start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** The activity's top fragment: the screen the user sees. */
    public static Fragment top(MainActivity activity) {
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1);
    }

    /** Runs the main looper until done holds; the app works on its own threads too. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drops the app settings' singleton, as a new process would: they are read again. */
    public static void resetAppSettings() throws ReflectiveOperationException {
        Field settings = AppSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /**
     * Puts a camera behind the licence check, where tests begin: its NetworkManager runs what
     * sendPacket runs once the check passes, a request through a RequestSender; everything else is the app's own.
     * The app itself never passes the check.
     */
    public static RemoteCameraHandler behindTheCheck(RemoteCameraHandler camera) throws ReflectiveOperationException {
        Field client = RemoteCameraHandler.class.getDeclaredField("client"), api = DeviceManager.class.getDeclaredField("api");
        client.setAccessible(true);
        api.setAccessible(true);
        api.set(client.get(camera), new NetworkManager() {
            @Override
            public HashMap<String, Object> sendPacket(String device, byte[] packet, boolean reportProgress, int timeout) {
                getResult(timeout);
                HashMap<String, Object> result = request(new RequestSender(), device, packet, null, reportProgress, timeout);
                return result != null ? result : CommandMessage.buildMap(-2);
            }
        });
        return camera;
    }

    /** Connects a camera behind the check as ConnectionDialog does: opens the session, loads the files, joins the list. */
    public static RemoteCameraHandler connect(RemoteCameraHandler camera) {
        assertTrue(camera.disconnect().success);
        assertTrue(camera.listFiles().success);
        camera.needsRefresh = true;
        CameraDevice.addDevice(camera, true);
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /**
     * Joins the phone's Wi-Fi to a camera's access point: the camera is the gateway (192.168.1.254), its MAC the
     * BSSID; no other network is in range. The app's scanners, kept from an earlier test's app, are dropped, so the
     * app finds its cameras through this Wi-Fi.
     */
    public static void joinWifi(String ssid, String bssid) throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[]{CameraScanner.class, RemoteDiscovery.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 254 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
    }
}
