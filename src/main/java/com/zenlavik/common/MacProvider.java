/*
 * Thin wrapper over WifiManager plus two readings from outside it: the hotspot state from a sticky
 * broadcast and neighbour MACs from the kernel ARP table. Every query reads the system at call
 * time, so answers change as the phone joins or leaves networks. isWifiConnected rests on getIp's
 * gateway address.
 */
package com.zenlavik.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's Wi-Fi as the camera code sees it. When the phone is joined to a camera's access
 * point, the camera is the gateway: its address is the DHCP gateway and its MAC the BSSID. MACs
 * are given in upper case, as the camera cache stores them.
 */
public class MacProvider {
    private final Context context;
    private final WifiManager wifiManager;

    /**
     * Holds the application context, so a kept provider does not keep an activity alive.
     */
    private MacProvider(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A provider over the application's Wi-Fi service; it keeps no state of its own.
     */
    public static MacProvider getInstance(Context context) {
        // Returns a new object on each call. Instances are interchangeable because every answer
        // comes from the system.
        return new MacProvider(context.getApplicationContext());
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * Joined to a network with a gateway: the same test NetworkManager uses for a live Wi-Fi link.
     */
    public boolean isWifiConnected() {
        // No gateway address counts as not connected.
        return getIp() != null;
    }

    /**
     * The SSID of the joined network without the quotes Android puts around it.
     */
    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info != null ? info.getSSID() : null;
        // length > 1 leaves a lone quote alone, and an unquoted SSID is returned unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getBssid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Upper-cased so it compares directly with stored MACs.
        return (info != null && info.getBSSID() != null) ? info.getBSSID().toUpperCase() : null;
    }

    /**
     * The gateway of the joined network, e.g. "192.168.1.254", or null without one.
     */
    public String getIp() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // A gateway of 0 means none is known.
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int g = dhcp.gateway;
        return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
    }

    /**
     * Whether the phone's hotspot is on, from the sticky WIFI_AP_STATE_CHANGED broadcast (13 is
     * WIFI_AP_STATE_ENABLED).
     */
    public boolean isSoftApEnabled() {
        // A null receiver only returns the last sticky intent; nothing is registered, so nothing
        // needs unregistering.
        Intent state = context.registerReceiver(null, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        // A missing extra reads as 0, which counts as not enabled.
        return state != null && state.getIntExtra("wifi_state", 0) == 13;
    }

    /**
     * IP to MAC of the neighbours in the kernel's ARP table, optionally only those that answer
     * within timeoutMs. Never null; empty where the table cannot be read.
     */
    public HashMap<String, String> getMacTable(boolean reachableOnly, int timeoutMs) {
        HashMap<String, String> table = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // The first line is the column header and is skipped.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                // The columns are IP, HW type, flags and HW address. Flags 0x0 marks an incomplete
                // entry and an all-zero MAC an unresolved one, and both are skipped.
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && !fields[2].equals("0x0") && !fields[3].equals("00:00:00:00:00:00")
                        && (!reachableOnly || InetAddress.getByName(fields[0]).isReachable(timeoutMs))) {
                    table.put(fields[0], fields[3].toUpperCase());
                }
            }
        } catch (IOException e) {
            Logger.debug("MacProvider", "no ARP table: " + e.getMessage());
        }
        return table;
    }

    public boolean connectNetwork(int networkId) {
        // true makes the system try the connection at once and disables the other configured
        // networks.
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Adds a network to the phone's list; keyMgmt is a WifiConfiguration.KeyMgmt value (1 is
     * WPA_PSK). Returns the network id, or -1.
     */
    public int addNetwork(String ssid, String password, int keyMgmt) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID and passphrase in double quotes. Key managements other
        // than WPA_PSK get no key set.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(keyMgmt);
        if (keyMgmt == WifiConfiguration.KeyMgmt.WPA_PSK) {
            config.preSharedKey = "\"" + password + "\"";
        }
        return wifiManager.addNetwork(config);
    }

    /**
     * The configuration of the phone's hotspot.
     */
    public WifiConfiguration getCurrentConfiguration() {
        return wifiManager.getWifiApConfiguration();
    }

    /**
     * Starts the phone's hotspot with the configuration, or stops it; false where the system does
     * not let the app do it.
     */
    public boolean applyConfiguration(WifiConfiguration configuration, boolean enabled) {
        try {
            return enabled ? wifiManager.startSoftAp(configuration) : wifiManager.stopSoftAp();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Gives raw access for calls this class does not wrap.
     */
    public WifiManager getConnectionHelper() {
        return wifiManager;
    }
}
