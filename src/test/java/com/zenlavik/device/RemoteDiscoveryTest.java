package com.zenlavik.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** Discovery: with the phone joined to a camera's access point, the camera is found at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDiscoveryTest {
    @Test
    public void findsTheCameraTheWifiIsJoinedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        // the singleton outlives a test's application: joining drops it, so discovery starts from a fresh one
        AppHost.joinWifi("FNCAM", "0a:1b:2c:3d:4e:5f");

        final ArrayList<HashMap<String, String>> found = new ArrayList<>();
        DeviceListener listener = devices -> found.addAll(devices);
        RemoteDiscovery.getInstance(app).addListener(listener);
        for (int i = 0; i < 500 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        RemoteDiscovery.getInstance(app).removeListener(listener);

        HashMap<String, String> camera = found.get(0);
        assertEquals("192.168.1.254", camera.get("IP"));
        assertEquals("0A:1B:2C:3D:4E:5F", camera.get("MAC"));
        assertEquals("FNCAM", camera.get("SSID"));
        assertEquals("WIFI", camera.get("PROTOCOL"));
    }
}
