package com.zenlavik.ait.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavik.common.HttpClient;
import com.zenlavik.device.TransferListener;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import camera.CameraServer;

/**
 * The camera jobs behind the licence check: NetworkManager.request with a RequestSender (what
 * sendPacket runs once the check passes) connects AitControl to the stand-in camera, and the
 * NetworkManager's queries then drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AitControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraServer camera;
    private NetworkManager manager;
    private HashMap<String, Object> info;
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        File dcim = folder.newFolder("card", "DCIM");
        for (int i = 1; i <= 20; i++) {
            Files.write(new File(dcim, String.format("F%04d.MOV", i)).toPath(), content(i * 1000));
        }
        camera = new CameraServer(dcim.getParentFile(), 0);
        NetworkManager.init(RuntimeEnvironment.getApplication());
        manager = new NetworkManager();
        info = manager.request(new RequestSender(), "127.0.0.1:" + camera.getPort(), null, null, false, -1);
        manager.setListener(new TransferListener() {
            public void transferFile(Object o, File f, String path, long current, long total, HashMap<String, Object> p, TransferStatus s) {
                events.add(new Object[]{path, current, s});
            }

            public void transferFileFlagged(Object o, File f, String path, long current, long total, HashMap<String, Object> p, boolean b, TransferStatus s) {
                events.add(new Object[]{path, current, s});
            }

            public void onStatusChanged(int status, HashMap<String, Object> p) {
                events.add(new Object[]{status, p.get("param")});
            }

            public void finish() {
            }
        });
    }

    @After
    public void disconnect() {
        manager.getResult(-1);
        camera.stop();
    }

    private static byte[] content(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        return data;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean seen(Object... event) {
        for (Object[] e : new ArrayList<>(events)) {
            if (e[0].equals(event[0]) && e[e.length - 1].equals(event[event.length - 1]) && (event.length < 3 || (Long) e[1] >= (Long) event[1])) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectLoadsInfoAndSettingsAndSetsOne() {
        assertEquals(0, info.get("errorCode"));
        assertEquals("FN Cam", info.get("model"));
        assertEquals("FN_V1.0.0", info.get("fw_ver"));
        HashMap<String, Object> wb = null;
        for (HashMap<String, Object> s : (ArrayList<HashMap<String, Object>>) info.get("settinginfos")) {
            wb = s.get("type").equals("wb") ? s : wb;
        }
        assertEquals("auto", wb.get("param"));
        assertEquals("auto;daylight;cloudy;fluorescent(white);incandescent;", wb.get("options"));

        assertEquals(0, manager.fetchByNameAndValue("wb", "daylight", -1).get("errorCode"));
        assertEquals("Daylight", camera.settings.get("Camera.Menu.AWB"));
        assertEquals("daylight", manager.getConfigByName("wb", -1).get("param"));
        // a value the camera does not offer: its error 703 is the app's command error
        assertEquals(-5, manager.fetchByNameAndValue("wb", "purple", -1).get("errorCode"));
    }

    @Test
    public void setsAWifiNameWithASpace() {
        assertEquals(0, manager.fetchByNameAndValue("wifi", "My Cam|pass 1234", -1).get("errorCode"));
        assertEquals("My Cam", camera.settings.get("Net.WIFI_AP.SSID"));
        assertEquals("pass 1234", camera.settings.get("Net.WIFI_AP.CryptoKey"));
    }

    @Test
    public void recordsTakesPhotosAndReportsAFullCard() throws Exception {
        assertEquals(0, manager.getInfo(-1).get("errorCode"));
        assertEquals("record", manager.getConfigByName("status", -1).get("param"));
        assertTrue(Long.parseLong((String) manager.getList(-1).get("param")) >= 0);
        assertEquals(0, manager.getStatus(-1).get("errorCode"));
        assertEquals("idle", manager.getConfigByName("status", -1).get("param"));

        assertEquals(0, manager.getState(-1).get("errorCode"));
        File photo = new File(folder.getRoot(), "card/DCIM/IMG0001.JPG");
        assertEquals(640, ImageIO.read(photo).getWidth());
        manager.transferFile("snapshot", new File(folder.getRoot(), "thumb.jpg"), "/SD/DCIM/IMG0001.JPG", false, 0, -1);
        await(() -> seen("/SD/DCIM/IMG0001.JPG", TransferStatus.DOWNLOADED));
        assertEquals(160, ImageIO.read(new File(folder.getRoot(), "thumb.jpg")).getWidth());

        // the card's error 719 is the app's "no more space" (-9)
        camera.capacity = 1;
        assertEquals(-9, manager.getState(-1).get("errorCode"));
        assertEquals(-9, manager.getInfo(-1).get("errorCode"));
    }

    @Test
    public void listsPagesOfFilesLocksAndDeletes() {
        assertEquals(0, manager.fetchByNameAndValue("file_protect", "/SD/DCIM/F0002.MOV", -1).get("errorCode"));
        ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) manager.fetchByName("/DCIM/", -1).get("param");
        assertEquals(20, files.size());
        assertEquals("/SD/DCIM/F0020.MOV", files.get(19).get("path"));
        assertEquals("20000", files.get(19).get("size"));
        assertEquals("readonly", files.get(1).get("permission"));

        assertEquals(0, manager.getStatusByName("/SD/DCIM/F0001.MOV", -1).get("errorCode"));
        assertFalse(new File(folder.getRoot(), "card/DCIM/F0001.MOV").exists());
        // a locked file: the camera's 723 is the app's "file read only" (-10)
        assertEquals(-10, manager.getStatusByName("/SD/DCIM/F0002.MOV", -1).get("errorCode"));
        assertEquals(19, ((ArrayList<?>) manager.fetchByName("/DCIM/", -1).get("param")).size());
    }

    @Test
    public void downloadResumesAfterTheLinkDrops() throws Exception {
        byte[] clip = content(600000);
        Files.write(new File(folder.getRoot(), "card/DCIM/F0001.MOV").toPath(), clip);
        File local = new File(folder.getRoot(), "local/F0001.MOV");
        camera.dropAfter = 300000;
        manager.transferFileWithOptions("clip", local, "/SD/DCIM/F0001.MOV", false, 0, true, -1);
        await(() -> seen("/SD/DCIM/F0001.MOV", 300000L, TransferStatus.DOWNLOADING));
        camera.dropLink();
        await(() -> seen("/SD/DCIM/F0001.MOV", TransferStatus.DOWNLOAD_FAIL));

        camera.dropAfter = -1;
        manager.transferFileWithOptions("clip", local, "/SD/DCIM/F0001.MOV", false, 0, true, -1);
        await(() -> seen("/SD/DCIM/F0001.MOV", TransferStatus.DOWNLOADED));
        assertArrayEquals(clip, Files.readAllBytes(local.toPath()));
        assertTrue(camera.log.toString(), camera.log.contains("GET /SD/DCIM/F0001.MOV bytes=300000-599999"));
    }

    @Test
    public void cameraNotificationReachesTheListener() throws Exception {
        // the listener binds the camera's notification port on a thread of its own
        await(() -> {
            try {
                new DatagramSocket(CameraServer.NOTIFY_PORT).close();
                return false;
            } catch (SocketException e) {
                return true;
            }
        });
        // someone presses record on the camera itself
        HttpClient.send(new URL("http://127.0.0.1:" + camera.getPort() + "/cgi-bin/Config.cgi?action=set&property=Video&value=record"), "GET", null, null, 5000);
        await(() -> seen(19, "Recording=YES"));
    }
}
