/*
 * One row of the connection list: either a title header made from a string, or a device row that
 * holds a type, a device and a background resource.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import com.zenlavik.fnmulticam.camera.CameraDevice;

public class ConnectionItem {

    public enum ConnectionType {
        TYPE_CONNECTED,
        TYPE_SWITCHABLE,
        TYPE_NOT_FOUND
    }

    public final boolean isTitle; // for title, device is null
    public String title; // for title
    public ConnectionType type;
    public CameraDevice device;
    public int backgroundRes;

    public ConnectionItem(ConnectionType type, CameraDevice device, int backgroundRes) {
        isTitle = false;
        this.type = type;
        this.device = device;
        this.backgroundRes = backgroundRes;
    }

    /**
     * Title rows leave type and device null and backgroundRes at 0; ConnectionAdapter reads only
     * title for them.
     */
    public ConnectionItem(String title) {
        isTitle = true;
        this.title = title;
    }
}
