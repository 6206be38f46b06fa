/*
 * Receives the full device list, as string maps, after each change.
 */
package com.zenlavik.device;

import java.util.ArrayList;
import java.util.HashMap;

public interface DeviceListener {
    void onDevicesChanged(ArrayList<HashMap<String, String>> devices);
}
