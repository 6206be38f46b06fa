/*
 * Replaces UsbMassStorageDevice's static device lookup and its init and close, so no USB hardware
 * is needed. plugIn builds the libaums objects without running their constructors and sets their
 * private fields by reflection. It also adds a UsbDevice to Robolectric's UsbManager shadow with
 * permission granted. The resulting device sits in a static array, which getMassStorageDevices
 * returns until unplug empties it.
 */
package com.zenlavik.fnmulticam.transfer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.partition.Partition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the USB host, which Robolectric lacks, under libaums: the attached stick is found, and its SCSI set-up
 * (init) is done, handing out the stick's file system as its first partition. Needs the test's
 * {@code @Config(instrumentedPackages = "com.github.mjdev.libaums")}.
 */
@Implements(UsbMassStorageDevice.class)
public class ShadowUsbMassStorageDevice {
    /**
     * Static, so it outlives a single test; it starts empty, so nothing is found until plugIn
     * runs.
     */
    private static UsbMassStorageDevice[] attached = new UsbMassStorageDevice[0];

    /** Plugs a stick holding this file system in: the phone's USB manager lists it, with permission granted. */
    public static UsbMassStorageDevice plugIn(Context context, UsbStick stick) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Shadow.newInstanceOf skips the constructor, so the fields set below are the only ones
        // that hold values.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // UsbDevice.getDeviceName returns mName, which the skipped constructor would otherwise
        // have set.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // true grants permission up front, so the app's permission check passes without a request.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        Partition partition = Shadow.newInstanceOf(Partition.class);
        // The partition's file system is set directly, so libaums serves the UsbStick with no FAT
        // parsing.
        ReflectionHelpers.setField(partition, "fileSystem", stick);
        UsbMassStorageDevice storage = Shadow.newInstanceOf(UsbMassStorageDevice.class);
        ReflectionHelpers.setField(storage, "usbManager", usb);
        ReflectionHelpers.setField(storage, "usbDevice", device);
        // One partition only, so the app finds the stick at index 0.
        ReflectionHelpers.setField(storage, "partitions", Collections.singletonList(partition));
        // The array is replaced, not extended, so only one stick is ever attached at a time.
        attached = new UsbMassStorageDevice[]{storage};
        return storage;
    }

    public static void unplug() {
        attached = new UsbMassStorageDevice[0];
    }

    @Implementation
    protected static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        return attached;
    }

    /**
     * Left empty because the real init sets up a USB connection that Robolectric cannot give.
     */
    @Implementation
    protected void init() {
    }

    @Implementation
    protected void close() {
    }
}
