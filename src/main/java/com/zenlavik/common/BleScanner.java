/*
 * Holds one process-wide scanner built on the application context. Each scan result is merged into
 * a map keyed by device address, and the listener gets a fresh snapshot of all devices after every
 * result. stopScan ends the scan and empties the map, so the next scan starts from nothing.
 */
package com.zenlavik.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Scans for Bluetooth LE devices and reports every device seen since the scan started.
 */
public class BleScanner {
    public interface Listener {
        void onDevices(ArrayList<Callback> devices);
    }

    private static BleScanner instance;
    private final BluetoothAdapter adapter;
    /**
     * Insertion order keeps devices in first-seen order; a repeated result replaces the value but
     * keeps its place.
     */
    private final LinkedHashMap<String, Callback> found = new LinkedHashMap<>();
    private Listener listener;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Callback device = new Callback();
            device.mac = result.getDevice().getAddress();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            device.name = name != null ? name : "";
            ArrayList<Callback> devices;
            synchronized (found) {
                found.put(device.mac, device);
                // The snapshot is copied under the lock and handed over outside it, so the
                // listener gets its own list while later results keep filling the map.
                devices = new ArrayList<>(found.values());
            }
            // Called directly on the thread that runs onScanResult.
            if (listener != null) {
                listener.onDevices(devices);
            }
        }
    };

    private BleScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startScan() {
        // Does nothing when there is no adapter, Bluetooth is off or no LE scanner exists, and
        // reports neither a result nor an error.
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    public void stopScan() {
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        // The map is cleared even when the scan could not be stopped.
        synchronized (found) {
            found.clear();
        }
    }
}
