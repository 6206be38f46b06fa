/*
 * Collects what one camera connection reports in public fields that other code fills and reads
 * directly; nothing here talks to the camera. reset empties settings in place and nulls the string
 * fields it lists in one chained assignment.
 */
package com.zenlavik.fnmulticam.camera;

import com.github.mjdev.libaums.fs.UsbFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.HashMap;

/**
 * What is known about a connected camera: its settings by key, its identity as it reports it, and
 * where its files start (a path on the camera, or the root folder of a USB drive).
 */
public class CameraInfo {
	/**
	 * Cleared rather than replaced by reset, so code holding this map sees it empty.
	 */
	public HashMap<String, SettingItem> settings = new HashMap<>();

	public String rootPath;
	public UsbFile rootFile;
	public String deviceName;
	public String chip;
	public String apiVersion;
	public String appType;
	public String brand;
	public String model;
	public String sdkVersion;
	public String secPostfix;
	public String firmwareVersion;
	public String serialNumber;

	/** Forgets everything learned from the camera, as after a disconnect. */
	public void reset() {
		settings.clear();
		rootPath = chip = apiVersion = appType = brand = model = sdkVersion = secPostfix = firmwareVersion = serialNumber = null;
	}
}
