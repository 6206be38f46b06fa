/*
 * Keeps one shared list of nearby devices, each a string map with keys such as IP, MAC, UID, NAME
 * and PROTOCOL, fed by the phone's Wi-Fi link or soft-AP client table and by BLE scans. The first
 * listener starts a worker thread that repeats rounds: drop entries not reported last round, start
 * each enabled source, then wait for the Wi-Fi task and a timeout. Sources hand entries to
 * mergeDevices, which folds them in on a private handler thread under the devices lock. Each
 * change goes to listeners as a list snapshot on the main thread, and removing the last listener
 * stops and clears everything.
 */
package com.zenlavik.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zenlavik.common.BleScanner;
import com.zenlavik.common.Callback;
import com.zenlavik.common.MacProvider;
import com.zenlavik.network.Dispatcher;
import com.zenlavik.network.NetworkManager;
import com.zenlavik.network.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class RemoteDiscovery {
    /**
     * Single shared instance, created lazily in getInstance under the class lock.
     */
    private static RemoteDiscovery instance;
    /**
     * Merged device list; it is also the lock for itself, pendingDevices, macTable updates and
     * each round's setup, so code touching these must synchronize on it.
     */
    private final ArrayList<HashMap<String, String>> devices;
    /**
     * A synchronized list, so the fan-out receiver built in addListener can read it while other
     * threads add or remove listeners.
     */
    private List<DeviceListener> listeners;
    /**
     * Latest table from MacProvider.getMacTable, looked up by IP to fill in a missing MAC during
     * merges.
     */
    private HashMap<String, String> macTable;
    /**
     * Dispatcher targets keyed by DeviceCredentials.uid; setTargets replaces the whole map.
     */
    private HashMap<String, DeviceCredentials> targets;
    /**
     * BLE scan results keyed by the synthetic IP ble:<mac> that BLE entries get, so getBleDevice
     * can return the scan result behind a listed device.
     */
    private HashMap<String, Object> bleDevices;
    /**
     * Entries reported by forced merges since the last round; at the next round removeStale keeps
     * only devices whose IP appears here.
     */
    private ArrayList<HashMap<String, String>> pendingDevices;
    private MacProvider wifiHelper;
    private Dispatcher controller;
    private Task probe;
    private Task pinger;
    private Task scanner;
    /**
     * Runs mergeDevices work one task at a time on its own HandlerThread, so source threads never
     * merge concurrently.
     */
    private Handler handler;
    /**
     * Both the minimum round length and the MAC-table timeout, 2000 ms unless changed.
     */
    private int timeoutMs;
    // bits: 1 Wi-Fi, 2 dispatcher targets, 4 BLE
    private int sourceFlags;
    private Context context;
    /**
     * Receiver for change snapshots, set by startWorker to the fan-out listener created in
     * addListener.
     */
    private DeviceListener listener;
    /**
     * Current loop thread; each loop and callback compares it with its own thread and stops acting
     * once stopScan nulls it or startWorker replaces it.
     */
    private Thread worker;
    /**
     * Wi-Fi IP, SSID and BSSID seen in the previous round, compared to detect a network switch.
     */
    private String lastIp, lastSsid, lastMac;
    private int rescanCounter;

    private RemoteDiscovery(Context context) {
        this.devices = new ArrayList<HashMap<String, String>>();
        this.timeoutMs = 2000;
        // 3 sets bits 1 and 2: Wi-Fi and dispatcher targets on, BLE off.
        this.sourceFlags = 3;
        this.context = context;
        listeners = Collections.synchronizedList(new ArrayList<DeviceListener>());
        wifiHelper = MacProvider.getInstance(context);
        pendingDevices = new ArrayList<HashMap<String, String>>();
        targets = new HashMap<String, DeviceCredentials>();
        bleDevices = new HashMap<String, Object>();
        HandlerThread handlerThread = new HandlerThread("discovery listener");
        handlerThread.start();
        // The looper belongs to the thread started just above, so merge work never runs on the
        // caller's thread.
        handler = new Handler(handlerThread.getLooper(), null);
    }

    public static RemoteDiscovery getInstance(Context context) {
        synchronized (RemoteDiscovery.class) {
            if (instance == null) {
                // Only the application context is kept, so the singleton does not hold an
                // Activity; a context passed on later calls is ignored.
                instance = new RemoteDiscovery(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void discoverWithFilter(String[] strings, DiscoveryFilter filter) {

    }

    /**
     * Stores the table and, only while the caller is still the worker, re-merges the current list
     * onto itself so entries without a MAC pick one up by IP. forceUpdate is false, so this
     * refresh does not count as a sighting for removeStale.
     */
    private void setMacTable(Thread thread, HashMap<String, String> map) {
        synchronized (devices) {
            this.macTable = map;
            if (worker != null && worker.equals(thread)) {
                mergeDevices(devices, false);
            }
        }
    }

    /**
     * Removes every device whose IP is absent from newer and notifies once if anything went; an
     * empty newer removes all devices. Callers hold the devices lock, and entries are expected to
     * carry an IP, as every entry built here does.
     */
    private void removeStale(ArrayList<HashMap<String, String>> newer) {
        boolean hasChange = false;
        for (int i = 0; i < devices.size(); i++) {
            HashMap<String, String> old = devices.get(i);
            String oldIp = old.get("IP");
            boolean isMissing = true;
            for (HashMap<String, String> cur : newer) {
                String newIp = cur.get("IP");
                if (oldIp.equals(newIp)) {
                    isMissing = false;
                    break;
                }
            }
            if (isMissing) {
                devices.remove(i);
                // Step back so the element shifted into slot i by the removal is not skipped.
                i--;
                hasChange = true;
            }
        }

        if (hasChange) {
            // The list is copied so the main-thread listener sees a fixed set, but the maps inside
            // are the same objects later merges update.
            final ArrayList<HashMap<String, String>> clonedDevices = new ArrayList<HashMap<String, String>>(devices);
            NetworkManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDevicesChanged(clonedDevices);
                    }
                }
            });
        }
    }

    /**
     * An incoming entry matches the first existing one with the same IP or, when IPs differ and
     * either side has a UID, the first with an equal non-null MAC. A match gets its new or changed
     * keys overwritten; no match appends the incoming map. With forceUpdate the entries also go
     * into pendingDevices, which keeps them past the next removeStale.
     */
    private void mergeDevices(final ArrayList<HashMap<String, String>> newer, final boolean forceUpdate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (devices) {
                    boolean hasChange = false;
                    if (forceUpdate) {
                        pendingDevices.addAll(newer);
                    }
                    for (HashMap<String, String> n : newer) {
                        String newIp = n.get("IP");
                        boolean newsiteip = true;
                        for (HashMap<String, String> o : devices) {
                            String oldIp = o.get("IP");
                            boolean sameIp = oldIp.equals(newIp);
                            boolean sameUidMac = false;
                            boolean newUid = !sameIp && n.get("UID") != null;
                            if (!sameIp && (newUid || o.get("UID") != null)) {
                                String newMac = n.get("MAC");
                                if (newMac != null) {
                                    String oldMac = o.get("MAC");
                                    if (oldMac != null) {
                                        if (newMac.equals(oldMac)) {
                                            sameUidMac = true;
                                        }
                                    }
                                }
                            }
                            if (sameIp || sameUidMac) {
                                newsiteip = false;
                                for (Map.Entry<String, String> newEntry : n.entrySet()) {
                                    String key = newEntry.getKey();
                                    String value = newEntry.getValue();
                                    String oldValue = o.get(key);
                                    // When only the existing entry has a UID, newUid is false and
                                    // the incoming IP and PROTOCOL replace the old ones.
                                    if (newUid && (key.equals("IP") || key.equals("PROTOCOL"))) {
                                        // do not update above info
                                    } else {
                                        // Only new or differing values count as a change, so
                                        // repeating identical data sends no notification.
                                        if (oldValue == null || !value.equals(oldValue)) {
                                            o.put(key, value);
                                            hasChange = true;
                                        }
                                    }
                                }
                                // A matched entry still lacking a MAC takes one from the latest
                                // table by its IP.
                                if (!o.containsKey("MAC")) {
                                    if (macTable != null) {
                                        String mac = macTable.get(o.get("IP"));
                                        if (mac != null) {
                                            o.put("MAC", mac);
                                            hasChange = true;
                                        }
                                    }
                                }
                                // Stop at the first match; later existing entries that would also
                                // match are left untouched.
                                break;
                            }
                        }
                        // Nothing matched: the incoming map itself is added, after a table lookup
                        // if it has no MAC.
                        if (newsiteip) {
                            if (!n.containsKey("MAC")) {
                                if (macTable != null) {
                                    String mac = macTable.get(n.get("IP"));
                                    if (mac != null) {
                                        n.put("MAC", mac);
                                    }
                                }
                            }
                            devices.add(n);
                            hasChange = true;
                        }
                    }
                    if (hasChange) {
                        // One snapshot per merge batch, however many entries changed, posted to
                        // the main thread.
                        final ArrayList<HashMap<String, String>> clonedDevices = new ArrayList<HashMap<String, String>>(devices);
                        NetworkManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onDevicesChanged(clonedDevices);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Copies the targets under their lock and dispatches outside it; does nothing while controller
     * is null.
     */
    private void pushTargets() {
        if (controller != null) {
            DeviceCredentials[] peers;
            synchronized (targets) {
                peers = targets.values().toArray(new DeviceCredentials[targets.size()]);
            }
            controller.dispatch(peers);
        }
    }

    private void stopTargets() {
        if (controller != null) {
            controller.stop();
        }
    }

    /**
     * The thread checks at start, in each loop test and before each merge that it is still the
     * worker, so after stopScan or a later startWorker it exits after its current wait and its
     * callbacks stop merging.
     */
    private void startWorker(final DeviceListener listener) {
        this.listener = listener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread current = Thread.currentThread();
                if (worker != null && worker.equals(current)) {
                    BleScanner scanner;
                    if ((sourceFlags & 4) == 4) {
                        scanner = BleScanner.getInstance(context);
                        // Each BLE batch becomes entries with IP ble:<mac>, PROTOCOL BLE and the
                        // name under both MSG and NAME, merged as sightings so they survive the
                        // next removeStale.
                        scanner.setListener(new BleScanner.Listener() {
                            @Override
                            public void onDevices(ArrayList<Callback> results) {
                                ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
                                for (Callback result : results) {
                                    HashMap<String, String> device = new HashMap<String, String>();
                                    String ip = "ble:" + result.mac;
                                    bleDevices.put(ip, result);
                                    device.put("IP", ip);
                                    device.put("MAC", result.mac);
                                    device.put("MSG", result.name);
                                    device.put("NAME", result.name);
                                    device.put("PROTOCOL", "BLE");
                                    tmp.add(device);
                                }
                                if (worker != null && worker.equals(current)) {
                                    mergeDevices(tmp, true);
                                }
                            }
                        });
                    }
                    rescanCounter = 0;
                    // Each round sets up under the devices lock, then waits outside it so merges
                    // and Wi-Fi work can take the lock meanwhile.
                    while (worker != null && worker.equals(current)) {
                        final CountDownLatch[] latch = new CountDownLatch[1];
                        ArrayList<String> taskLabels = new ArrayList<String>();
                        synchronized (devices) {
                            // Only forced merges fill pendingDevices, so a device no source
                            // reported since the last round is dropped here.
                            removeStale(pendingDevices);
                            pendingDevices.clear();
                            // scan ble devices
                            if ((sourceFlags & 4) == 4) {
                                scanner = BleScanner.getInstance(context);
                                scanner.startScan();
                            }
                            if ((sourceFlags & 2) == 2) {
                                // Targets are dispatched every tenth round and stopped on the
                                // other nine. Trace: round 1 finds 0, pushes and ends at 9; rounds
                                // 2 to 10 stop and count 9 down to 0; round 11 pushes again.
                                if (rescanCounter == 0) {
                                    pushTargets();
                                    rescanCounter = 10;
                                } else {
                                    stopTargets();
                                }
                                rescanCounter--;
                            }
                            if ((sourceFlags & 1) == 1) {
                                taskLabels.add("UNKNOWN");
                                // The Wi-Fi source runs on its own thread and, when done, removes
                                // its UNKNOWN label and counts the latch down.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (wifiHelper.isWifiConnected()) {
                                            String ip = wifiHelper.getIp();
                                            String mac = wifiHelper.getBssid();
                                            String ssid = wifiHelper.getSsid();
                                            if (ip != null) {
                                                // A different IP, BSSID or SSID from the previous
                                                // round counts as a network switch; a null value on
                                                // either side never does.
                                                boolean isNetworkChanged = false;
                                                if (lastIp != null && !lastIp.equals(ip)) {
                                                    isNetworkChanged = true;
                                                }
                                                lastIp = ip;
                                                ArrayList<HashMap<String, String>> someDevices = new ArrayList<HashMap<String, String>>();
                                                HashMap<String, String> device = new HashMap<String, String>();
                                                device.put("IP", ip);
                                                if (mac != null) {
                                                    device.put("MAC", mac);
                                                    if (!isNetworkChanged) {
                                                        if (lastMac != null && !lastMac.equals(mac)) {
                                                            isNetworkChanged = true;
                                                        }
                                                    }
                                                }
                                                lastMac = mac;
                                                if (ssid != null) {
                                                    device.put("SSID", ssid);
                                                    if (!isNetworkChanged) {
                                                        if (lastSsid != null && !lastSsid.equals(ssid)) {
                                                            isNetworkChanged = true;
                                                        }
                                                    }
                                                }
                                                lastSsid = ssid;
                                                device.put("PROTOCOL", "WIFI");
                                                someDevices.add(device);
                                                // The list is cleared without a notification of its
                                                // own so entries from the old network vanish; the
                                                // merge below then adds the local entry and sends
                                                // the snapshot.
                                                if (isNetworkChanged) {
                                                    synchronized (devices) {
                                                        devices.clear();
                                                    }
                                                }
                                                if (worker != null && worker.equals(current)) {
                                                    mergeDevices(someDevices, true);
                                                }
                                            }
                                            // setMacTable stores the table but re-merges only
                                            // while this thread is still the worker.
                                            setMacTable(current, wifiHelper.getMacTable(true, timeoutMs));
                                        } else if (wifiHelper.isSoftApEnabled()) {
                                            HashMap<String, String> tmp = wifiHelper.getMacTable(true, timeoutMs);
                                            ArrayList<HashMap<String, String>> someDevices = new ArrayList<HashMap<String, String>>();
                                            for (Map.Entry<String, String> entry : tmp.entrySet()) {
                                                HashMap<String, String> device = new HashMap<String, String>();
                                                device.put("IP", entry.getKey());
                                                device.put("MAC", entry.getValue());
                                                device.put("PROTOCOL", "WIFI");
                                                someDevices.add(device);
                                            }
                                            if (worker != null && worker.equals(current)) {
                                                mergeDevices(someDevices, true);
                                            }
                                        }
                                        // This block waits for the devices lock, which the loop
                                        // holds until latch[0] is assigned, so the countdown
                                        // cannot hit a null latch.
                                        synchronized (devices) {
                                            taskLabels.remove("UNKNOWN");
                                            if (latch[0] != null)
                                                latch[0].countDown();
                                        }
                                    }
                                }).start();
                            }

                            // wait for the running tasks and at least one timeout period
                            if (taskLabels.size() > 0) {
                                // One count per running task plus one for the timer below, so a
                                // round lasts at least timeoutMs and until the Wi-Fi task ends;
                                // with Wi-Fi on, 1 + 1 = 2 countdowns.
                                latch[0] = new CountDownLatch(taskLabels.size() + 1);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(timeoutMs);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (latch[0] != null)
                                            latch[0].countDown();
                                    }
                                }).start();
                            }
                        }
                        // With no task the round just sleeps timeoutMs; an interrupt only ends the
                        // wait early and the loop goes on.
                        try {
                            if (latch[0] != null) {
                                latch[0].await();
                            } else {
                                Thread.sleep(timeoutMs);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Nulling worker ends the loop after its current wait and stops its callbacks from merging.
     * Each held Task gets execute() once and is dropped, and BLE scanning stops when bit 4 is set.
     */
    private void stopScan() {
        synchronized (devices) {
            pendingDevices.clear();
            devices.clear();

            if (worker != null) {
                worker = null;
            }
            if (probe != null) {
                probe.execute();
                probe = null;
            }
            if (pinger != null) {
                pinger.execute();
                pinger = null;
            }
            if (scanner != null) {
                scanner.execute();
                scanner = null;
            }
            if ((sourceFlags & 4) == 4) {
                BleScanner scanner = BleScanner.getInstance(context);
                scanner.stopScan();
            }
        }
    }

    /**
     * Keyed by the ble:<mac> IP of a BLE entry; other keys give null.
     */
    public Object getBleDevice(String address) {
        return bleDevices.get(address);
    }

    public void startDispatcher() {
        if (controller != null) {
            controller.start();
        }
    }

    /**
     * Synchronized with removeListener so the listener count and the worker start or stop stay
     * consistent. The first listener starts the worker with a receiver that forwards each snapshot
     * to every registered listener in order; a later one instead gets the current list, if not
     * empty, on the main thread.
     */
    public synchronized void addListener(final DeviceListener target) {
        // A repeated registration is only logged and changes nothing.
        if (target != null && listeners.contains(target)) {
            Log.e("FNRemoteDiscovery", "This listener is registered");
        } else {
            int count = listeners.size();
            listeners.add(target);
            if (count == 0 && listeners.size() != 0) {
                startWorker(new DeviceListener() {
                    @Override
                    public void onDevicesChanged(ArrayList<HashMap<String, String>> devices) {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onDevicesChanged(devices);
                        }
                    }
                });
            } else if (target != null) {
                synchronized (devices) {
                    if (devices.size() != 0) {
                        final ArrayList<HashMap<String, String>> clonedDevices = new ArrayList<HashMap<String, String>>(devices);
                        NetworkManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                target.onDevicesChanged(clonedDevices);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A later entry with the same uid overwrites an earlier one, and null leaves no targets. They
     * are dispatched right away when bit 2 is set.
     */
    public void setTargets(DeviceCredentials... peers) {
        synchronized (targets) {
            targets.clear();
            if (peers != null) {
                for (DeviceCredentials p : peers) {
                    targets.put(p.uid, p);
                }
            }
        }
        if ((sourceFlags & 2) == 2) {
            pushTargets();
        }
    }

    /**
     * Unknown listeners are only logged. Removing the last one stops the scan and clears the list,
     * and a later addListener starts a fresh worker.
     */
    public synchronized void removeListener(DeviceListener target) {
        int count = listeners.size();
        boolean result = listeners.remove(target);
        if (!result) {
            Log.e("FNRemoteDiscovery", "This listener is not registered");
        } else {
            if (count != 0 && listeners.size() == 0) {
                stopScan();
            }
        }
    }
}
