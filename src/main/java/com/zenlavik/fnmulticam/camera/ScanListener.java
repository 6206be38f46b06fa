/*
 * Receives found cameras and cached cameras that are not currently found.
 */
package com.zenlavik.fnmulticam.camera;

import java.util.ArrayList;

public interface ScanListener {
    void onCamerasChanged(ArrayList<CameraDevice> foundCameras, ArrayList<CameraDevice> lastCameras);
}
