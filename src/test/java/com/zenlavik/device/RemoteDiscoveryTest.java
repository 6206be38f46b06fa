package com.zenlavik.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenlavik.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/** Discovery: with the phone joined to a camera's access point, the camera is found at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDiscoveryTest {
    @Test
    public void findsTheCameraTheWifiIsJoinedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        // the singleton outlives a test's application; start from a fresh one
        Field instance = RemoteDiscovery.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("FNCAM");
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 254 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);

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
