/*
 * Tracks cameras from Wi-Fi scanning, network discovery and USB mass-storage enumeration, and
 * reports changes to registered ScanListeners on the main thread. The first addListener call
 * starts the worker: it seeds the local phone camera when enabled, subscribes scanCallback to
 * RemoteDiscovery, and, if Wi-Fi is on, starts a loop that matches scan results against saved
 * networks and cached cameras every 3 seconds. Both sources feed dispatchChanges, which rebuilds
 * foundCameras and otherCameras on a fresh thread under the foundCameras lock. mergeCamera keeps
 * one shared instance per equal camera in allCameras, so every path hands out the same objects.
 * Removing the last listener stops scanning, while the broadcast receiver is registered separately
 * and triggers remote reconnects and OTG handling.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenlavik.common.MacProvider;
import com.zenlavik.device.DeviceListener;
import com.zenlavik.device.RemoteDiscovery;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera2.PhoneCameraDevice;
import com.zenlavik.fnmulticam.transfer.OtgHandler;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.prefs.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CameraScanner {
    private static CameraScanner instance;

    /**
     * One instance for the scanner's lifetime; it enters foundCameras only when
     * AppConfig.LOCAL_CAMERA_ENABLED is set.
     */
    private final CameraDevice localCamera = new PhoneCameraDevice(MyApplication.getAppContext().getString(R.string.fn_title_camera_local));
    /**
     * Cameras currently reported to listeners. The list also serves as the lock that startWorker,
     * stopScanning, dispatchChanges and the late-joiner path of addListener take before touching
     * the scan state.
     */
    private final ArrayList<CameraDevice> foundCameras = new ArrayList<>();
    /**
     * Cached cameras that are not in foundCameras; it is rebuilt whenever a dispatch carries a
     * cache list.
     */
    private final ArrayList<CameraDevice> otherCameras = new ArrayList<>();

    /**
     * The Wi-Fi loop keeps running only while this field still refers to its own thread, so
     * setting it to null ends the loop at its next check.
     */
    private Thread scanThread;
    /**
     * Single fan-out listener installed by startWorker; the callers themselves are kept in
     * listeners.
     */
    private ScanListener listener;
    private List<ScanListener> listeners;

    private MacProvider wifiManager;
    private RemoteDiscovery networkManager;

    /**
     * Result of the last Wi-Fi scan. previousCameras holds the last discovery result, and each
     * list decides what the other source may remove.
     */
    private ArrayList<RemoteCameraHandler> matchedCameras;
    private ArrayList<RemoteCameraHandler> previousCameras;
    /**
     * Registry of canonical camera instances used by mergeCamera; entries are added and never
     * removed.
     */
    private ArrayList<CameraDevice> allCameras;

    private CameraScanner(Context context) {
        wifiManager = MacProvider.getInstance(context);
        networkManager = RemoteDiscovery.getInstance(context);
        listeners = Collections.synchronizedList(new ArrayList<ScanListener>());
        matchedCameras = new ArrayList<>();
        previousCameras = new ArrayList<>();
        allCameras = new ArrayList<>();
    }

    /**
     * Looks up an equal camera with indexOf. If none is found, the argument is stored and
     * returned. Otherwise the stored instance is returned after copying the fresh IP (remote) or
     * mass-storage handle (OTG) into it, so holders of the old reference see the update. The casts
     * expect the argument to be of the same kind as the stored match.
     */
    private synchronized CameraDevice mergeCamera(final CameraDevice camera) {
        CameraDevice result;
        int index = allCameras.indexOf(camera);
        if (index == -1) {
            allCameras.add(camera);
            result = camera;
        } else {
            result = allCameras.get(index);
            if (result instanceof RemoteCameraHandler) {
                ((RemoteCameraHandler) result).ip = ((RemoteCameraHandler) camera).ip;
            } else if (result instanceof OtgHandler) {
                ((OtgHandler) result).setMassStorage(((OtgHandler) camera).getMassStorage());
            }
        }
        return result;
    }

    public static CameraScanner getInstance() {
        // The singleton is created lazily under the class lock, using the application context.
        synchronized (CameraScanner.class) {
            if (instance == null) {
                instance = new CameraScanner(MyApplication.getAppContext());
            }
            return instance;
        }
    }

    /**
     * Runs on its own thread and serialises on foundCameras. A null list means "this source did
     * not report", so it leaves that source's part of foundCameras alone. wifiScanCameras is the Wi-Fi
     * scan result, discoveredCameras the network discovery result, and cameraCache the cached list used to
     * fill otherCameras.
     */
    private void dispatchChanges(final CameraDevice localDevice, final ArrayList<RemoteCameraHandler> wifiScanCameras, final ArrayList<RemoteCameraHandler> discoveredCameras, final ArrayList<RemoteCameraHandler> cameraCache) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock makes dispatches from the Wi-Fi loop, from discovery and from
                // startWorker apply one at a time, even though each one runs on its own thread.
                synchronized (foundCameras) {
                    boolean change = false;
                    if (localDevice != null && !foundCameras.contains(localDevice)) {
                        change = true;
                        foundCameras.add(localDevice);
                    }

                    if (wifiScanCameras != null) {
                        // The clone ends up holding only the cameras new to this scan, because
                        // every camera seen in the previous scan is removed from it.
                        ArrayList<RemoteCameraHandler> clone = new ArrayList<>(wifiScanCameras);
                        for (RemoteCameraHandler item : matchedCameras) {
                            // A camera from the last scan that is missing now is dropped only if
                            // discovery has not reported it. Example: matched {A,B}, new scan
                            // {B,C}, previousCameras {A}. B leaves the clone, A is kept because
                            // discovery has it, and C is added.
                            if (!clone.remove(item) && !previousCameras.contains(item)) {
                                if (foundCameras.remove(item)) {
                                    change = true;
                                }
                            }
                        }

                        if (clone.size() > 0) {
                            for (RemoteCameraHandler item : clone) {
                                if (!foundCameras.contains(item)) {
                                    change = true;
                                    foundCameras.add(item);
                                }
                            }
                        }
                        matchedCameras = wifiScanCameras;
                    }
                    // A discovery round removes cameras from the previous round unless the latest
                    // Wi-Fi scan still holds them, and then adds every newly discovered camera.
                    if (discoveredCameras != null) {
                        for (RemoteCameraHandler item : previousCameras) {
                            if (!matchedCameras.contains(item)) {
                                if (foundCameras.remove(item)) {
                                    change = true;
                                }
                            }
                        }
                        for (RemoteCameraHandler item : discoveredCameras) {
                            if (!foundCameras.contains(item)) {
                                change = true;
                                foundCameras.add(item);
                            }
                        }
                        previousCameras = discoveredCameras;
                    }

                    if (cameraCache != null) {
                        // otherCameras becomes the cache minus whatever is found. A change limited
                        // to otherCameras does not set change, so it is not reported.
                        otherCameras.clear();
                        otherCameras.addAll(cameraCache);
                        otherCameras.removeAll(foundCameras);
                    }

                    if (change) {
                        // Listeners receive copies, so later dispatches cannot change the lists
                        // under them. listener is read when the main-thread task runs, so a
                        // stopScanning in between drops the notification.
                        final ArrayList<CameraDevice> camArray = new ArrayList<>(foundCameras);
                        final ArrayList<CameraDevice> othArray = new ArrayList<>(otherCameras);
                        MyApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onCamerasChanged(camArray, othArray);
                                }
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Called from addListener when the listener count goes from 0 to 1. It installs the fan-out
     * listener and the discovery callback, and starts the Wi-Fi loop.
     */
    private void startWorker(ScanListener scanListener) {
        synchronized (foundCameras) {
            listener = scanListener;

            final ArrayList<RemoteCameraHandler> cachedCameras = RemoteCameraHandler.listCachedCameras();
            if (AppConfig.LOCAL_CAMERA_ENABLED) {
                dispatchChanges(localCamera, null, null, cachedCameras);
            }

            networkManager.addListener(scanCallback);

            // Wi-Fi is checked only here. If it is off at start, no loop runs until the listener
            // count drops to zero and rises again.
            if (wifiManager.isWifiEnabled()) {
                // Start new thread for scanning WIFI lists
                scanThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Thread thisThread = Thread.currentThread();
                        while (scanThread != null && scanThread.equals(thisThread)) {
                            // Only networks that are both saved on the device and in the camera
                            // cache become candidates for this round.
                            ArrayList<RemoteCameraHandler> wifiList = RemoteCameraHandler.listCachedCameras();
                            ArrayList<RemoteCameraHandler> newList = new ArrayList<>();

                            if (wifiManager.isWifiEnabled()) {
                                wifiManager.startScan();
                                List<ScanResult> addresses = wifiManager.getScanResults();
                                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

                                for (ScanResult item : addresses) {
                                    // Saved configurations store plain SSIDs inside double quotes,
                                    // so the scan SSID is wrapped in quotes before the comparison.
                                    String quotedSSID = '\"' + item.SSID + '\"';
                                    for (WifiConfiguration config : configs) {
                                        if (quotedSSID.equals(config.SSID)) {
                                            // Merging happens before the cache check, so
                                            // allCameras also gains saved networks that are not
                                            // cached cameras. The network id is kept in
                                            // selectedIndex for later connection.
                                            RemoteCameraHandler camera = (RemoteCameraHandler) mergeCamera(new RemoteCameraHandler(item.SSID, item.BSSID, null));
                                            if (wifiList.contains(camera)) {
                                                camera.selectedIndex = config.networkId;
                                                newList.add(camera);
                                            }
                                            // Only the first saved configuration with a matching
                                            // SSID is used.
                                            break;
                                        }
                                    }
                                }
                            }

                            // The list is dispatched even when it is empty, which lets previously
                            // matched cameras be removed. wifiList also refreshes otherCameras.
                            dispatchChanges(null, newList, null, wifiList);
                            try {
                                // The interrupt from stopScanning cuts this sleep short, and the
                                // loop check then finds the field cleared.
                                Thread.sleep(3000L);
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                        }
                    }
                });
                scanThread.start();
            }
        }
    }

    /**
     * Clears all reported state and detaches both sources. allCameras is kept, so canonical
     * instances survive a restart.
     */
    private void stopScanning() {
        synchronized (foundCameras) {
            listener = null;
            foundCameras.clear();
            otherCameras.clear();
            matchedCameras.clear();
            previousCameras.clear();

            networkManager.removeListener(scanCallback);
            if (scanThread != null) {
                scanThread.interrupt();
                scanThread = null;
            }
        }
    }

    /**
     * Turns each discovery report into a merged RemoteCameraHandler. Entries without an IP are
     * skipped, and the collected list is dispatched as the discovery half.
     */
    private DeviceListener scanCallback = new DeviceListener() {
        @Override
        public void onDevicesChanged(ArrayList<HashMap<String, String>> arrayList) {
            HashSet<String> pairArray = Preferences.getP2pUids();
            ArrayList<RemoteCameraHandler> newCameras = new ArrayList<>();
            final ArrayList<RemoteCameraHandler> cachedCameras = RemoteCameraHandler.listCachedCameras();

            for (HashMap<String, String> item : arrayList) {
                RemoteCameraHandler camera = null;

                String ip = item.get("IP");
                if (ip != null) {
                    String ssid = item.get("SSID");
                    String mac = item.get("MAC");
                    String msg = item.get("MSG");
                    String uid = item.get("UID");
                    String type = item.get("PROTOCOL");

                    // When discovery gives a MAC but no SSID, the camera is matched to a cached
                    // entry by MAC, and takes the discovered IP.
                    if (ssid == null && mac != null) {
                        // Reuse the cached camera with the same MAC address
                        for (RemoteCameraHandler cached : cachedCameras) {
                            // Cached entries are compared by their mac field, so this expects
                            // every cached camera to carry a MAC.
                            if (cached.mac.equals(mac)) {
                                camera = (RemoteCameraHandler) mergeCamera(cached);
                                camera.ip = ip;
                                break;
                            }
                        }
                    }

                    if (camera == null) {
                        // No cached MAC match, so a new handler is merged. The display name comes
                        // from the SSID, or from MSG when there is no SSID, and is set only on
                        // this path.
                        camera = (RemoteCameraHandler) mergeCamera(new RemoteCameraHandler(ssid, mac, ip));

                        if (ssid != null) {
                            camera.name = ssid;
                        } else if (msg != null) {
                            camera.name = msg;
                        }
                    }

                    // The discovered SSID is written back even when it is null, as it always is on
                    // the cached-MAC path.
                    camera.ssid = ssid;
                    // Reports with PROTOCOL "P2P" mark the stream paused; any other or missing
                    // protocol unpauses it.
                    camera.setStreamPaused(type != null && type.equals("P2P"));

                    if (mac != null && uid != null) {
                        for (String share_uid : pairArray) {
                            // Stored share entries are matched by MAC prefix and split on '|'. For
                            // example, "<mac>|a|b|c|d" gives five fields that are passed in order.
                            // The first entry with at least five fields wins.
                            if (share_uid.startsWith(mac)) {
                                String[] split = share_uid.split("\\|");
                                if (split.length >= 5) {
                                    camera.buildShareLink(split[0], split[1], split[2], split[3], split[4]);
                                    break;
                                }
                            }
                        }
                    }

                    newCameras.add(camera);
                }
            }
            // The Wi-Fi argument is null, so only the discovery half of dispatchChanges runs.
            dispatchChanges(null, null, newCameras, cachedCameras);
        }
    };

    public synchronized void addListener(ScanListener addListener) {
        // A listener that is already registered is logged and ignored, so registering it twice
        // cannot start a second worker.
        if (addListener != null && listeners.contains(addListener)) {
            Log.e("FNCameraScanner", "This listener is registered");
            return;
        }

        int oldSize = listeners.size();
        listeners.add(addListener);
        // The first listener starts the worker with a fan-out that forwards each change to every
        // registered listener in list order.
        if (oldSize == 0 && listeners.size() != 0) {
            startWorker(new ScanListener() {
                @Override
                public void onCamerasChanged(ArrayList<CameraDevice> foundCameras, ArrayList<CameraDevice> otherCameras) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onCamerasChanged(foundCameras, otherCameras);
                    }
                }
            });
        } else if (addListener != null) {
            synchronized (foundCameras) {
                // Dispatches report only changes, so a later listener gets the current snapshot
                // posted to it directly. Nothing is posted while both lists are empty.
                if (foundCameras.size() != 0 || otherCameras.size() != 0) {
                    final ArrayList<CameraDevice> camArray = new ArrayList<>(foundCameras);
                    final ArrayList<CameraDevice> othArray = new ArrayList<>(otherCameras);
                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            addListener.onCamerasChanged(camArray, othArray);
                        }
                    });
                }
            }
        }
    }

    /**
     * This works independently of listener registration. The IllegalArgumentException from
     * registerReceiver is caught and printed.
     */
    public void registerWifiReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intent.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // The three OTG-related actions are listened for only when AppConfig.OTG_ENABLED is set.
        if (AppConfig.OTG_ENABLED) {
            intent.addAction("com.alrivel.otg");
            intent.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intent.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }

        try {
            MyApplication.getAppContext().registerReceiver(wifiReceiver, intent);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When set, every connected remote camera is reconnected. It is set when a Wi-Fi,
            // hotspot or connectivity broadcast reports a state other than enabled or connected.
            boolean scanning = false;
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                    scanning = true;
                }
            } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // 13: access point enabled, 14: access point failed
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 14);
                if (wifiState != 13) {
                    scanning = true;
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    scanning = true;
                }
            }else if (action.equals("com.alrivel.otg")) {
                // Each USB branch works on a new thread, because getCameras enumerates
                // mass-storage devices.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CameraScanner scanner = CameraScanner.getInstance();
                        ArrayList<CameraDevice> cameraList = scanner.getCameras();
                        for(CameraDevice device : cameraList){
                            // For this app broadcast, a device is disconnected when it reports
                            // itself connected but is missing from the connected-device list.
                            if(device.isConnected() && !CameraDevice.getConnectedDevices().contains(device)) {
                                device.disconnect();
                            }
                        }
                    }
                }).start();
            }else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CameraScanner scanner = CameraScanner.getInstance();
                        ArrayList<CameraDevice> cameraList = scanner.getCameras();
                        for(CameraDevice device : cameraList){
                            // On attach, every listed device is disconnected unless it is both
                            // connected and present in the connected-device list.
                            if(!device.isConnected() || !CameraDevice.getConnectedDevices().contains(device)) {
                                device.disconnect();
                            }
                        }
                    }
                }).start();
            }else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<CameraDevice> cameraList = getCameras();
                        for (CameraDevice device1 : CameraDevice.getConnectedDevices()) {
                            // After a detach, the detached OTG devices are absent from getCameras:
                            // for OTG, startCapture closes the stick and takes it off the connected list.
                            if (device1.source == CameraDevice.CameraSource.CAMERA_OTG && !cameraList.contains(device1)) {
                                device1.startCapture(true);
                            }
                        }
                    }
                }).start();
            }

            if (scanning) {
                // Only CAMERA_REMOTE devices are reconnected, each on its own thread so that one
                // slow reconnect does not hold up the others.
                for (CameraDevice item : CameraDevice.getConnectedDevices()) {
                    if (item.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
                        final CameraDevice camera = item;
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                camera.reconnect(true, true);
                            }
                        })).start();
                    }
                }
            }
        }
    };

    public synchronized void removeListener(ScanListener removeListener) {
        int oldSize = listeners.size();
        // An unknown listener is logged and leaves the state unchanged. Removing the last listener
        // stops scanning.
        if (!listeners.remove(removeListener)) {
            Log.e("FNCameraScanner", "This listener is not registered");
            return;
        }

        if (oldSize != 0 && listeners.size() == 0) {
            stopScanning();
        }
    }

    public void unregisterWifiReceiver() {
        try {
            // The IllegalArgumentException that Android throws for a receiver that is not
            // registered is caught and printed.
            MyApplication.getAppContext().unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public CameraDevice getLocalCamera() {
        return localCamera;
    }

    /**
     * Returns the canonical camera for the Wi-Fi network the phone is joined to. It returns null
     * if the SSID, BSSID or IP is missing, or if the SSID is one of the two placeholder strings.
     */
    public CameraDevice getCurrentWifiCamera() {
        String clientSSID = wifiManager.getSsid();
        String clientBSSID = wifiManager.getBssid();
        String clientNetwork = wifiManager.getIp();
        if (clientBSSID == null || clientSSID == null || clientNetwork == null || clientSSID.equals("<unknown ssid>") || clientSSID.equals("0x")) {
            return null;
        } else {
            return mergeCamera(new RemoteCameraHandler(clientSSID, clientBSSID, clientNetwork));
        }
    }

    /**
     * Builds one OtgHandler per USB mass-storage device found through libaums and merges each one,
     * so repeated calls return the same instances. The result is not added to foundCameras.
     */
    public ArrayList<CameraDevice> getCameras(){
        ArrayList<CameraDevice> cameraList = new ArrayList<>();
        for(com.github.mjdev.libaums.UsbMassStorageDevice item : com.github.mjdev.libaums.UsbMassStorageDevice.getMassStorageDevices(MyApplication.getAppContext())){
            CameraDevice camera = mergeCamera(new OtgHandler(item));
            cameraList.add(camera);
        }
        return cameraList;
    }
}
