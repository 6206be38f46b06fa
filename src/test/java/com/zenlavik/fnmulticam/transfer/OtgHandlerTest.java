/*
 * Checks the app's USB OTG path, from plug-in to delete, against an in-memory stick. UsbStick
 * builds the file tree and ShadowUsbMassStorageDevice hands it to libaums as the stick's file
 * system. Broadcasting ACTION_USB_DEVICE_ATTACHED then makes the app pick the stick up as a
 * connected device. The Browser helper drives the file screen: it opens the OTG folder, copies one
 * file into MyApplication.mediaPath, and selects and deletes another. The shadow's device list is
 * static, so unplug empties it after every test.
 */
package com.zenlavik.fnmulticam.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.folder.Browser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A USB stick through libaums: found when plugged in, listed, a file copied into the media folder, one deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbMassStorageDevice.class, instrumentedPackages = "com.github.mjdev.libaums")
public class OtgHandlerTest {
    @After
    public void unplug() {
        // Without this the next test would still find this stick in the shadow's static list.
        ShadowUsbMassStorageDevice.unplug();
        for (CameraDevice device : CameraDevice.getConnectedDevices()) {
            device.startCapture(false);
        }
    }

    @Test
    public void aPluggedInStickIsListedItsFileCopiesInAndOneIsDeletedOnIt() throws Exception {
        UsbStick stick = new UsbStick();
        UsbStick.Entry dcim = stick.root.add("DCIM", null, 0);
        // The third argument is the entry's time, which UsbStick returns as its created, modified
        // and accessed time.
        dcim.add("CLIP.MP4", new byte[50_000], 5000_000L);
        byte[] shot = new byte[3000];
        // The bytes are set to 7 rather than left zero, so the byte compare below also catches a
        // copy that writes only zeros.
        Arrays.fill(shot, (byte) 7);
        dcim.add("SHOT.JPG", shot, 4000_000L);
        Browser app = new Browser(AppHost.startAtLive());
        // The device must be registered before the broadcast, because the app answers the
        // broadcast by asking for the attached devices.
        ShadowUsbMassStorageDevice.plugIn(app.activity, stick);
        app.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The attach is handled asynchronously, so the test waits until CameraDevice lists a
        // device.
        Browser.await(() -> !CameraDevice.getConnectedDevices().isEmpty());

        // the stick's root holds one folder, which the browser opens by itself
        app.openFolder(app.activity.getString(R.string.fn_title_otg_device));
        assertEquals(Arrays.asList("CLIP.MP4", "SHOT.JPG"), app.page(0));
        assertEquals("/DCIM/", ((TextView) app.activity.findViewById(R.id.txt_msg)).getText().toString());
        // The path comes from Entry.getAbsolutePath: "/" from the root, "DCIM/" from the folder
        // and "SHOT.JPG" from the file.
        assertEquals("/DCIM/SHOT.JPG", app.file(0, "SHOT.JPG").path);

        app.row(0, "SHOT.JPG").findViewById(R.id.img_download).performClick();
        File copy = new File(MyApplication.mediaPath, "SHOT.JPG");
        // The copy runs off the main thread, so the test polls the file's length until all 3000
        // bytes have arrived.
        Browser.await(() -> copy.length() == shot.length);
        assertArrayEquals(shot, Files.readAllBytes(copy.toPath()));

        // CLIP.MP4 is selected (the true flag), then the img_right action and the dialog's btn1
        // carry out the delete.
        app.tap(0, "CLIP.MP4", true);
        app.click(R.id.img_right);
        Browser.answer(R.id.btn1);
        Browser.await(() -> app.page(0).equals(Arrays.asList("SHOT.JPG")));
        // Reading dcim itself proves the delete reached the stick's tree, not just the screen's
        // list.
        assertArrayEquals(new String[]{"SHOT.JPG"}, dcim.list());
    }
}
