/*
 * Builds, once per process, a map of app-side SettingItem entries and saves changes to some of
 * them. getInstance lazily creates the single instance under a class lock, and the private
 * constructor fills the map. Each entry's starting status comes from stored preferences, file
 * manager state, map settings or app config, and some entries are added only when config flags
 * allow. The static applySetting picks a branch by setting.type to persist the new value, and can
 * log the outcome and show a toast.
 */
package com.zenlavik.fnmulticam.error;

import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.map.MapPreferences;

import java.io.File;
import java.util.HashMap;

/**
 * AppSettings provides OTA and other app-only settings.
 */
public class AppSettings {
	/**
	 * Keys match the name given to each SettingItem. Only the constructor fills this map, but it
	 * is public, so callers can read and change it directly.
	 */
	public HashMap<String, SettingItem> settings = new HashMap<>();
	private static AppSettings instance;

	/** Get singleton. */
	public static AppSettings getInstance() {
		// The null check and the creation both sit inside the class lock, so two threads cannot
		// each build an instance.
		synchronized (AppSettings.class) {
			if (instance == null) {
				instance = new AppSettings();
			}
		}

		return instance;
	}

	private AppSettings() {
		// Auto-reconnect exists only when neither config flag disables or hides it. Its status is
		// the stored string, "off" by default. Option lists here are semicolon-separated values.
		if (!AppConfig.disableAutoReconnect && !AppConfig.hideAutoReconnect) {
			settings.put("auto_reconnect", new SettingItem(SettingItem.TargetType.TYPE_APP, "auto_reconnect", Preferences.getString("auto_connect_setting", "off") + "",
					"on;off;", SettingItem.Permission.PERMISSION_SETTABLE, true, true));
		}

		// VR settings
		settings.put("vr_fisheyes", new SettingItem(SettingItem.TargetType.TYPE_APP,
				"vr_fisheyes", Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal()) + "", "0;1;2;3;4",
				SettingItem.Permission.PERMISSION_SETTABLE, true, true));
		settings.put("vr_direction", new SettingItem(SettingItem.TargetType.TYPE_APP,
				"vr_direction", Preferences.getInt("vr_direction", 0) + "", "0;1;2",
				SettingItem.Permission.PERMISSION_SETTABLE, true, true));
		settings.put("vr_glass", new SettingItem(SettingItem.TargetType.TYPE_APP,
				"vr_glass", Preferences.getInt("vr_settings", 0) + "", "0;1",
				SettingItem.Permission.PERMISSION_SETTABLE, true, true));
		settings.put("vr_control", new SettingItem(SettingItem.TargetType.TYPE_APP,
				"vr_control", Preferences.getInt("vr_control", 0) + "", "0;1;2",
				SettingItem.Permission.PERMISSION_SETTABLE, true, true));

		// Sort by
		settings.put("file_sort", new SettingItem(SettingItem.TargetType.TYPE_APP, "file_sort",
				FileManager.getInstance().getSortOrder().ordinal() + "", "0;1;", SettingItem.Permission.PERMISSION_SETTABLE,
				true, true));

		// Clear cache
		final File cacheFile = MyApplication.cachePath != null ? new File(MyApplication.cachePath) : null;
		// Status is the cache directory's total size, or "0" when cachePath is null. On change,
		// the listener measures the size again on a new thread, pushes the updated item to the
		// fragments, then shows toast code 5.
		settings.put("file_cache_clear", new SettingItem(SettingItem.TargetType.TYPE_APP,
				"file_cache_clear", cacheFile != null ? FileManager.getInstance().totalSize(cacheFile) + "" : "0",
				null, SettingItem.Permission.PERMISSION_SETTABLE, true, true,
				new SettingItem.SettingListener() {
					@Override
					public void onSettingChanged(final SettingItem setting) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Measured after the change rather than set to 0, so a partial
								// delete still shows a non-zero size. A null cache path reports 0.
								long cacheSpace = 0;
								if (cacheFile != null) {
									cacheSpace = FileManager.getInstance().totalSize(cacheFile);
								}
								setting.setStatus(cacheSpace + "");
								FNFragmentManager.dispatchArray(setting);
								ErrorMessages.showErrorToast(5, 0);
							}
						}).start();;
					}
				}));

		// Map app settings
		if (com.zenlavik.fnmulticam.AppConfig.mapEnabled) {
			MapSettings mapSettings = MapSettings.getInstance(MyApplication.getAppContext());
			// Both values default to 0 when nothing is stored.
			int mapType = mapSettings.get(MapSettings.SettingKey.MAP_TYPE, 0);
			int speedUnit = mapSettings.get(MapSettings.SettingKey.SPEED_UNIT, 0);
			boolean offlineAvailable = false;
			String options = "";

			// add map type options
			if (MapPreferences.isMapTypeAvailable(0)) {
				options += "0;";
			}

			// add offline map option
			if (!AppConfig.offlineMapDisabled && MapPreferences.isMapTypeAvailable(1)) {
				options += "1;";
				offlineAvailable = true;
			}

			if (!options.equals("")) {
				settings.put("map_setting", new SettingItem(SettingItem.TargetType.TYPE_APP, "map_setting", mapType + "", options, SettingItem.Permission.PERMISSION_SETTABLE, true, true));
			}
			settings.put("speed_unit", new SettingItem(SettingItem.TargetType.TYPE_APP, "speed_unit", speedUnit + "", "0;1", SettingItem.Permission.PERMISSION_SETTABLE, true, true));

			if (offlineAvailable) {
				// Read-only entry with no status; it is present only when the offline option was
				// offered.
				settings.put("offlinemap", new SettingItem(SettingItem.TargetType.TYPE_APP, "offlinemap", null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));
			}
		}

		settings.put("app_version", new SettingItem(SettingItem.TargetType.TYPE_APP,
				"app_version", AppConfig.appVersion, null, SettingItem.Permission.PERMISSION_READONLY, false, true));
		settings.put("app_about",
				new SettingItem(SettingItem.TargetType.TYPE_APP, "app_about", null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));
		settings.put("app_disclaimer",
				new SettingItem(SettingItem.TargetType.TYPE_APP, "app_disclaimer", null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));
		settings.put("fw_ota",
				new SettingItem(SettingItem.TargetType.TYPE_APP, "fw_ota", null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));
		settings.put("app_ota",
				new SettingItem(SettingItem.TargetType.TYPE_APP, "app_ota", null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));

        // rtmp enable
        settings.put("app_live_rtmp", new SettingItem(SettingItem.TargetType.TYPE_APP,
                "app_live_rtmp", Preferences.getString("live_rtmp_enable", "off") + "", "on;off;",
                SettingItem.Permission.PERMISSION_SETTABLE, true, true));

        // live_mirror
        if (AppConfig.liveMirrorEnabled) {
            settings.put("app_live_mirror", new SettingItem(SettingItem.TargetType.TYPE_APP,
                    "app_live_mirror", Preferences.getString("live_stream_mirror", "on") + "", "on;off;",
                    SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        }
	}

	/**
	 * Apply an app setting.
	 * @param setting   the app setting
	 * @param newValue  the new value to apply
	 * @param showMessage   true if toast message should be shown
	 * @return  true if set value success
	 */
	public static boolean applySetting(SettingItem setting, String newValue, boolean showMessage) {
		boolean result = false;
		// Branches match on the type string. Types with no branch here, such as map_setting,
		// speed_unit or app_live_rtmp, leave result false.
		if (setting.type.equals("file_sort")) {
			// newValue is parsed as an index into SortOrder, so "1" selects its second constant. A
			// non-numeric string throws NumberFormatException, and an index past the end throws
			// ArrayIndexOutOfBoundsException.
			if (newValue != null && FileManager.getInstance().saveSortOrder(FileManager.SortOrder.values()[Integer.parseInt(newValue)])) {
				result = true;
			}
		} else if (setting.type.equals("file_cache_clear")) {
			File cacheFile = new File(MyApplication.cachePath);
			// A missing cache directory counts as success. Otherwise the result is whatever the
			// recursive delete reports.
			if (!cacheFile.exists() || FileManager.getInstance().deleteRecursive(cacheFile)) {
				result = true;
			}
		} else if (setting.type.equals("vr_fisheyes")) {
			// Saved under "vr_fisheyes_mode", the key the constructor reads, not under the setting
			// name.
			if (newValue != null && Preferences.putInt("vr_fisheyes_mode", Integer.parseInt(newValue))) {
				result = true;
			}
		} else if (setting.type.equals("vr_direction")) {
			if (newValue != null && Preferences.putInt("vr_direction", Integer.parseInt(newValue))) {
				result = true;
			}
		} else if (setting.type.equals("vr_glass")) {
			// vr_glass is saved under the preference key "vr_settings", which is the key the
			// constructor reads it from.
			if (newValue != null && Preferences.putInt("vr_settings", Integer.parseInt(newValue))) {
				result = true;
			}
		} else if (setting.type.equals("vr_control")) {
			if (newValue != null && Preferences.putInt("vr_control", Integer.parseInt(newValue))) {
				result = true;
			}
		} else if (setting.type.equals("auto_reconnect")) {
			if (newValue != null && Preferences.putString("auto_connect_setting", newValue)) {
				// Only this branch updates the item's status; the other branches leave the status
				// unchanged.
				setting.setStatus(newValue);
				result = true;
			}
		}

		// With showMessage false the outcome is neither logged nor toasted. Otherwise success
		// shows toast code 1 and failure shows code -100.
		if (showMessage) {
			if(result) {
				Logger.log("AppInfo", "set " + setting.type + ": " + newValue + " ==> success");
				ErrorMessages.showErrorToast(1, 0);
			} else {
				Logger.log("AppInfo", "set " + setting.type + ": " + newValue + "  ==> fail");
				ErrorMessages.showErrorToast(-100, 0);
			}
		}

		return result;
	}
}
