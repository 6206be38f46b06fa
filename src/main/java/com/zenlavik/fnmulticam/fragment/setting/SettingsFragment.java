/*
 * Builds a settings screen with one section per connected camera, excluding phone cameras and
 * cameras whose connection has no settings map, plus one final section for app-wide settings.
 * rebuildEntries turns each camera's settings map into rows grouped under header rows, using a
 * fixed key order filtered by the camera's video or photo mode and by AppConfig flags. It then
 * refreshes the pager adapter and selects the section that matches currentDevice. The entries list
 * is created in onCreate and shared with SettingPagerAdapter, so onCreate must run before
 * onCreateView, which wires the pager and does the first rebuild. onList and onArray rebuild or
 * refresh the rows, while pageListener and actionBarListener keep the title, the visible page and
 * currentDevice in step.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends BaseFragment {
    /**
     * Scales the inflated layout from a 1080 by 1920 reference size to the actual screen; it is
     * created in onCreate.
     */
    private ScreenScaler scaler;
    /**
     * Assigned in onCreateView and null before then, so rebuildEntries and both listeners may only
     * run after the view exists.
     */
    private FNViewPager viewPager;

    private SettingPagerAdapter adapter;
    /**
     * The camera whose section should be selected on the next rebuild. Null selects the app
     * settings section. onPageSelected overwrites it with the section the user is viewing, so
     * later rebuilds keep the user on the same page.
     */
    private CameraDevice currentDevice;
    /**
     * The same list instance is handed to SettingPagerAdapter in onCreate. For that reason it is
     * only ever cleared and refilled in place, never replaced, and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<SettingSection> entries;

    /**
     * Setting currentDevice before the fragment is shown makes the first rebuildEntries, run from
     * onCreateView, open on that camera's section. Passing null opens the app settings section.
     */
    public static void show(CameraDevice device, boolean animated) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.currentDevice = device;
        FNFragmentManager.showFragment(fragment, animated);
    }

    /**
     * Each group of rows follows one pattern: len holds the row count at the end of the previous
     * group, the group's items are appended, and if the size grew, a header row is inserted at
     * index len and len moves past it. Example: pip_style and live_resolution give size 2, so a
     * streaming header goes in at 0 and len becomes 3. Four video rows then make size 7, which
     * differs from 3, so the video header goes in at 3 and len becomes 8. An empty group therefore
     * gets no header.
     */
    private void rebuildEntries(ArrayList<CameraDevice> devices) {
        // The list is cleared rather than replaced because the adapter holds a reference to it.
        entries.clear();

        for (CameraDevice dev : devices) {
            // Phone-camera devices never get a section.
            if (dev.source == CameraDevice.CameraSource.CAMERA_PHONE)
                continue;
            // When this map is null, the whole block below is skipped and the device gets no
            // section at all. When the map exists but no key matches, the device still gets a
            // section, with zero rows.
            HashMap<String, SettingItem> data = dev.connection.settings;

            ArrayList<SettingRow> rows = new ArrayList<>();

            if (data != null) {
                // Two separate layouts exist. This branch builds the full grouped list: streaming,
                // video, photo, others, extra, system and info. The else branch builds a shorter
                // list with system, traffic safety, wifi and info groups.
                if (!AppConfig.liveStreamDisabled) {
                    int len = 0;
                    boolean videoMode = dev.isVideoMode();
                    boolean photoMode = dev.isPhotoMode();
                    SettingItem item;

                    // pip_style does not depend on videoMode or photoMode, so the streaming group
                    // can exist on a camera in photo mode.
                    item = data.get("pip_style");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (videoMode) {
                        item = data.get("live_resolution");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    // If neither streaming key exists, len stays 0, and the next group's header is
                    // inserted at index 0 instead.
                    if (rows.size() != 0) {
                        rows.add(0, new SettingRow(getString(R.string.fn_title_camera_streaming)));
                        len = rows.size();
                    }

                    if (videoMode) {
                        item = data.get("video_fisheye_mode");
                        // A fisheye mode row is shown only when there are at least two options to
                        // choose between. A missing item, or one with a single option, adds
                        // nothing.
                        if (item != null && item.options.size() > 1) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    // video part
                    if (videoMode) {
                        item = data.get("video_resolution");
                        // video_resolution is hidden whenever AppConfig.wifiUnsupported is set,
                        // even if the camera reports it.
                        if (item != null && !AppConfig.wifiUnsupported) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_quality");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_stamp");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_stamp_date");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_stamp_time");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_stamp_driverid");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_hdr");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_wdr");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_ev");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_cyclic");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_slowmotion");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    // No video header is added when none of the video keys exist or videoMode
                    // is false.
                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_video)));
                        len = rows.size();
                    }

                    // photo part
                    if (photoMode) {
                        item = data.get("photo_fisheye_mode");
                        if (item != null && item.options.size() > 1) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_resolution");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_quality");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_stamp");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_stamp_date");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_stamp_time");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_stamp_driverid");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_wdr");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_ev");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (photoMode) {
                        item = data.get("photo_burst");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    // Photo rows depend on photoMode, not videoMode, so a camera can show a
                    // photo group without a video group or the reverse.
                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_photo)));
                        len = rows.size();
                    }

                    // The "others" group holds only video-mode keys, so a camera in photo mode
                    // gets no "others" header.
                    if (videoMode) {
                        item = data.get("video_motion_det");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("auto_record");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_others)));
                        len = rows.size();
                    }

                    // These four keys form the extra group. They have no mode condition, so they
                    // appear in either mode whenever the map contains them.
                    item = data.get("gps");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("gps_voice");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("fcws");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("ldws");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_ex)));
                        len = rows.size();
                    }

                    // system part
                    if (!AppConfig.basicModel) {
                        // camera_clock is left out on the basic model, but the other system rows
                        // are not affected by that flag.
                        item = data.get("camera_clock");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    item = data.get("volume");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("gps_timezone");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("speed_warning");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (videoMode) {
                        item = data.get("sensor_sensitivity");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("gsensor_x");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("gsensor_y");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("gsensor_z");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (videoMode) {
                        item = data.get("video_audio");
                        if (item != null) {
                            // The audio row is dropped only when SD card support is configured and
                            // the device reports a running timelapse. Either condition alone keeps
                            // the row.
                            if (!(AppConfig.sdCardSupported && dev.isTimelapseRunning()))
                                rows.add(new SettingRow(item));
                        }
                    }

                    item = data.get("parking_monitor");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("parking_monitor_emr");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("auto_screen_poweroff");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("sensor_rotate");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("back_sensor_rotate");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("light_frequency");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("button_sound");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("language");
                    // language needs three things: the key exists, hideLanguage is off, and
                    // wifiUnsupported is off.
                    if (item != null && !AppConfig.hideLanguage && !AppConfig.wifiUnsupported) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("wb");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("ev");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("back_ev");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("auto_poweroff");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("tv_mode");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("driverid");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("power_voice");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (videoMode) {
                        item = data.get("sos");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    item = data.get("stamp");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("stamp_iso");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("stamp_gps");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("file_cover");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("format");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("camera_reset");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("wifi_mode");
                    if (item != null && !AppConfig.wifiUnsupported) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("wifi");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (rows.size() != len) {
                        // The system header covers every row appended since the extra group,
                        // whether it came from a mode-conditioned key or an unconditioned one.
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_system)));
                        len = rows.size();
                    }

                    item = data.get("camera_free");
                    if (item != null && dev != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (dev.connection.firmwareVersion != null) {
                        // The firmware version row is created here from the connection, not read
                        // from the settings map, and is marked read-only. It therefore appears
                        // whenever the connection knows a firmware version, even if the map lacks
                        // such a key.
                        item = new SettingItem(
                                SettingItem.TargetType.TYPE_CAMERA,
                                "fw_ver",
                                dev.connection.firmwareVersion,
                                null,
                                SettingItem.Permission.PERMISSION_READONLY,
                                false,
                                true);
                        rows.add(new SettingRow(item));
                    }

                    if (dev.connection.serialNumber != null) {
                        // Like fw_ver, the serial-number row comes from the connection field and
                        // is read-only.
                        item = new SettingItem(
                                SettingItem.TargetType.TYPE_CAMERA,
                                "sn",
                                dev.connection.serialNumber,
                                null,
                                SettingItem.Permission.PERMISSION_READONLY,
                                false,
                                true);
                        rows.add(new SettingRow(item));
                    }

                    if (AppConfig.sdCardSupported) {
                        // card_status is shown only when AppConfig.sdCardSupported is set.
                        item = data.get("card_status");
                        if (item != null) {
                            rows.add(new SettingRow(item));
                        }
                    }

                    if (rows.size() != len) {
                        // The info header is inserted before camera_free, fw_ver, sn and
                        // card_status, whichever of those were added.
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_info)));
                        len = rows.size();
                    }
                }
                else {
                    // In this layout no header is placed until all the system keys have been
                    // appended. The system header then goes at index 0 and covers every row so
                    // far.
                    SettingItem item;

                    item = data.get("video_resolution");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("video_audio");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("stamp");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("ev");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("light_frequency");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("language");
                    if (item != null && !AppConfig.hideLanguage && !AppConfig.wifiUnsupported) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("camera_clock");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("volume");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("button_sound");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("auto_poweroff");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("auto_screen_poweroff");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("driverid");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("format");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("camera_reset");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    // Example: if only video_resolution and volume exist, rows become [system
                    // header, video_resolution, volume] and len is 3. The traffic safety group
                    // then starts at index 3.
                    int len = 0;
                    if (rows.size() != 0) {
                        rows.add(0, new SettingRow(getString(R.string.fn_title_camera_system)));
                        len = rows.size();
                    }

                    // Traffic safety group. It has no mode checks in this layout; motion_detect
                    // and parking_monitor are looked up by key alone.
                    item = data.get("tired_tip");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("open_light_onoff");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("motion_detect");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("parking_monitor");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    item = data.get("sensor_sensitivity");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.title_camera_traffic_safety_settings)));
                        len = rows.size();
                    }

                    // The wifi row gets a group of its own, with its own header, in this layout.
                    item = data.get("wifi");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.title_camera_wifi_settings)));
                        len = rows.size();
                    }

                    // Unlike the full layout, card_status is not looked up here, so the info group
                    // has at most camera_free, fw_ver and sn.
                    item = data.get("camera_free");
                    if (item != null) {
                        rows.add(new SettingRow(item));
                    }

                    if (dev.connection.firmwareVersion != null) {
                        item = new SettingItem(
                                SettingItem.TargetType.TYPE_CAMERA,
                                "fw_ver",
                                dev.connection.firmwareVersion,
                                null,
                                SettingItem.Permission.PERMISSION_READONLY,
                                false,
                                true);
                        rows.add(new SettingRow(item));
                    }

                    if (dev.connection.serialNumber != null) {
                        item = new SettingItem(
                                SettingItem.TargetType.TYPE_CAMERA,
                                "sn",
                                dev.connection.serialNumber,
                                null,
                                SettingItem.Permission.PERMISSION_READONLY,
                                false,
                                true);
                        rows.add(new SettingRow(item));
                    }

                    if (rows.size() != len) {
                        rows.add(len, new SettingRow(getString(R.string.fn_title_camera_info)));
                        len = rows.size();
                    }
                }
                // The section keeps dev as its controller. The page-selection loop and
                // onPageSelected use that reference to map between pages and currentDevice.
                entries.add(new SettingSection(R.drawable.actionbar_folder_camera, dev.name, rows, dev));
            }
        }

        // The app section is built from the shared AppSettings instance, not from any camera. It
        // is always added, so entries is never empty after a rebuild.
        HashMap<String, SettingItem> data = AppSettings.getInstance().settings;

        ArrayList<SettingRow> rows = new ArrayList<>();
        SettingItem item;

        item = data.get("auto_reconnect");
        if (item != null) {
            rows.add(new SettingRow(item));
        }

        item = data.get("file_sort");
        if (item != null) {
            rows.add(new SettingRow(item));
        }

        item = data.get("file_cache_clear");
        if (item != null) {
            rows.add(new SettingRow(item));
        }

        // The map setting needs a map build and a non-basic model. speed_unit, below, only needs a
        // map build.
        if (AppConfig.hasMap && !AppConfig.basicModel) {
            item = data.get("map_setting");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (AppConfig.hasMap) {
            item = data.get("speed_unit");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (!AppConfig.basicModel) {
            item = data.get("app_version");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (AppConfig.otaSupported) {
            // Both OTA rows depend on the same otaSupported flag but are looked up separately, so
            // either can appear alone.
            item = data.get("app_ota");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (AppConfig.otaSupported) {
            item = data.get("fw_ota");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (!AppConfig.basicModel && AppConfig.hasMap) {
            item = data.get("offlinemap");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (AppConfig.showDisclaimer) {
            item = data.get("app_disclaimer");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        if (!AppConfig.basicModel) {
            item = data.get("app_about");
            if (item != null) {
                rows.add(new SettingRow(item));
            }
        }

        // A fresh len is used because this list is separate from the camera rows. Its header is
        // added only when at least one app row exists.
        int len = 0;
        if (rows.size() != 0) {
            rows.add(0, new SettingRow(getString(R.string.fn_title_app_info)));
            len = rows.size();
        }

        // A null controller marks this as the app section. The selection loop below matches it
        // when currentDevice is null.
        entries.add(new SettingSection(R.drawable.actionbar_folder_local, getString(R.string.fn_title_app_setting), rows, null));
        // Notification comes only after every section is in the list, so the adapter sees the
        // complete, rebuilt list in one change.
        adapter.notifyDataSetChanged();

        // select the page of the current device, or the first page if none matches
        int index = 0;
        // The loop stops at the first section that matches. Example: with entries [camA, camB,
        // app] and currentDevice null, sections 0 and 1 have non-null controllers and are skipped,
        // and section 2 matches, so index is 2. Matching uses CameraDevice.equals against each
        // controller.
        for (int i = 0; i < entries.size(); i++) {
            SettingSection section = entries.get(i);

            if (currentDevice == null && section.controller == null)
                index = i;
            else if (currentDevice != null && currentDevice.equals(section.controller))
                index = i;
            else
                continue;

            break;
        }

        // entries.get(index) cannot fail, because the app section is always present and index
        // starts at 0.
        getActionBar().setTitleAndMsg(entries.get(index).title, null);
        // The title becomes tappable, opening the section popup, only when there is more than one
        // section to choose from.
        getActionBar().setTitleListener(entries.size() > 1 ? actionBarListener : null, entries.size() > 1);
        // The listener was attached in onCreateView before the first rebuild. When this call
        // changes the page, onPageSelected then updates the title and currentDevice to match.
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onList(ArrayList<CameraDevice> list) {
        // A new device list rebuilds every section and reselects the page for currentDevice.
        rebuildEntries(list);
    }

    @Override
    public void onArray(SettingItem... items) {
        // A camera_reset item anywhere in the batch triggers a full rebuild from the connected
        // devices and skips refreshAll for the whole batch. Otherwise all items go to the adapter
        // to refresh rows already built. Each item's type must be non-null, because equals is
        // called on it.
        for (SettingItem item : items) {
            if (item.type.equals("camera_reset")) {
                rebuildEntries(CameraDevice.getConnectedDevices());
                return;
            }
        }

        adapter.refreshAll(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reference size is 1080 by 1920; scaleView in onCreateView applies it to the inflated
        // layout.
        scaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        // entries is created and handed to the adapter in the same step. Because rebuildEntries
        // clears and fills this list, no rebuild may run before onCreate.
        adapter = new SettingPagerAdapter(getActivity(), entries = new ArrayList<SettingSection>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings screen forces portrait orientation whenever its view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The shared action bar is reset for this screen: cover mode off, no left icon, all of its
        // items hidden, then the bar itself shown. The title is set later by rebuildEntries.
        getActionBar().setCoverMode(false);
        getActionBar().setLeftIcon(0, null);
        getActionBar().hideAll();
        getActionBar().show();

        // The layout is inflated with no parent, so it is not attached to the container here.
        View view = inflater.inflate(R.layout.fragment_setting, null);
        scaler.scaleView(view);

        viewPager = (FNViewPager) view.findViewById(R.id.vp);
        // The adapter is given the pager before the pager is given the adapter.
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
        // The listener is registered before rebuildEntries, so its setCurrentItem call already
        // updates the title and currentDevice through onPageSelected.
        viewPager.setOnPageChangeListener(pageListener);
        // The first build uses whatever devices are connected now and selects the section for
        // currentDevice, which show() may have set.
        rebuildEntries(CameraDevice.getConnectedDevices());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume with a selected device sets that device's available flag to false. The check
        // only skips the write when the flag is already false.
        if (currentDevice != null && currentDevice.available) {
            currentDevice.available = false;
        }
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // The title follows the visible section.
            SettingSection section = entries.get(i);
            getActionBar().setTitleAndMsg(section.title, null);

            // currentDevice becomes that section's controller, which is null on the app page, so
            // the next rebuild reselects this same page.
            currentDevice = entries.get(i).controller;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    private FNActionBar.ActionBarListener actionBarListener = new FNActionBar.ActionBarListener() {
        @Override
        public void onBarClick() {
            // The popup lists one item per section, in entries order. That makes a popup index
            // equal to the pager index, which onItemSelected depends on.
            if (entries.size() > 1) {
                FNActionBar.PopupItem[] items = new FNActionBar.PopupItem[entries.size()];

                for (int i = 0 ; i < entries.size(); i ++) {
                    SettingSection section = entries.get(i);
                    items[i] = new FNActionBar.PopupItem(
                            section.id,
                            section.title,
                            null,
                            R.color.actionbar_pop_item_start_bg,
                            R.color.actionbar_pop_item_end_bg,
                            R.color.actionbar_popup_title,
                            R.color.actionbar_popup_msg);
                }

                getActionBar().showPopup(items, true);
            }
        }

        @Override
        public void onItemSelected(FNActionBar.PopupItem item, int index) {
            // The popup index is used directly as the page index, because items were built in
            // entries order. onPageSelected then updates the title and currentDevice.
            viewPager.setCurrentItem(index);
        }
    };

}
