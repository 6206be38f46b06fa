package com.zenlavik.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.CameraServer;

/** The licence check: without a key every camera command is refused. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cameraCommandIsRefusedWithoutLicence() throws Exception {
        CameraServer camera = new CameraServer(folder.getRoot(), 0);
        try {
            NetworkManager.init(RuntimeEnvironment.getApplication());
            assertEquals(-2, new NetworkManager().sendPacket("127.0.0.1:" + camera.getPort(), null, false, -1).get("errorCode"));
            assertTrue(camera.log.isEmpty());
        } finally {
            camera.stop();
        }
    }
}
