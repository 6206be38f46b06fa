/*
 * Wraps two SharedPreferences files in static helpers. The default file holds settings, P2P
 * records and streaming options, and a separate GPS file is wiped whenever its stored rule marker
 * differs. init must run before any other method, because every helper dereferences the static
 * handles it sets. The typed get/put helpers and the RTMP setters write synchronously, while the
 * P2P set helpers use apply and return nothing. P2P entries are pipe-joined strings kept in a
 * string set and matched by their leading id.
 */
package com.zenlavik.fnmulticam.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    private static SharedPreferences defaultPrefs;
    private static SharedPreferences gpsPrefs;

    public enum SettingsMode {
        SETTINGS_NORMAL,
        SETTINGS_VR
    }

    public enum SettingsPosition {
        SETTINGS_UPPER,
        SETTINGS_BOTTOM,
        SETTINGS_FRONT
    }

    public enum ControlType {
        CONTROL_TOUCH,
        CONTROL_MOTION_WITH_TOUCH,
        CONTROL_MOTION
    }

    public enum ViewMode {
        MODE_NORMAL,
        MODE_360_VR,
        MODE_SEGMENTATION_4IN1,
        MODE_BALL,
        MODE_ASTEROID
    }

    public enum DisplayMode {
        MODE_NORMAL,
        MODE_SINGLE_FISHEYES,
        MODE_HALF_DEWARP,
        MODE_BALL,
        MODE_FULL_DEWARP,
        MODE_DUAL_FISHEYES
    }

    /**
     * On first run the marker key is absent, and after a rule change it differs; in both cases
     * every GPS key is cleared before the new marker is written. A matching marker leaves the file
     * untouched.
     */
    public static void init(Context context) {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        gpsPrefs = context.getSharedPreferences("GPS_DATABASE", Context.MODE_PRIVATE);
        String fw_rule_ver = "gps_rule_1.0";
        if (!getGpsString("gps_version", "").equals(fw_rule_ver)){
            clearGps();
            putGpsString("gps_version" , fw_rule_ver);
        }
    }

    /**
     * The put* helpers write with commit(), which blocks until the write finishes and returns
     * whether it succeeded.
     */
    public static boolean putLong(String key, long value) {
        return defaultPrefs.edit().putLong(key, value).commit();
    }

    public static boolean putString(String key, String value) {
        return defaultPrefs.edit().putString(key, value).commit();
    }

    public static boolean putInt(String key, int value) {
        return defaultPrefs.edit().putInt(key, value).commit();
    }

    public static boolean putBoolean(String key, boolean value) {
        return defaultPrefs.edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, int defValue) {
        return defaultPrefs.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return defaultPrefs.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return defaultPrefs.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return defaultPrefs.getBoolean(key, defValue);
    }

    public static String getGpsString(String key, String defValue) {
        return gpsPrefs.getString(key, defValue);
    }

    public static boolean putGpsString(String key, String value) { return gpsPrefs.edit().putString(key, value).commit(); }

    public static boolean clearGps(){
        return gpsPrefs.edit().clear().commit();
    }

    public static boolean removeGps(String key){
        return gpsPrefs.edit().remove(key).commit();
    }

    /**
     * A null uid_new or uid writes nothing, while any other null part is joined as the text null.
     * Example: uid_new A and uid B with the other parts x, y and z store A|B|x|y|z, replacing any
     * entry that begins with A.
     */
    public static void addP2pUid(String uid_new, String uid, String upnpStatus, String keybit, String p2pVersion) {
        if (null == uid_new || null == uid) {
            return;
        }
        String new_uid = uid_new + "|" + uid + "|" + upnpStatus + "|" + keybit + "|" + p2pVersion;

        // 取出目前的 HashSet
        HashSet<String> existingUids = getP2pUids();

        // 創建一個新的 HashSet，並將現有的 UID 添加到新的 HashSet 中
        HashSet<String> updatedUids = new HashSet<>(existingUids);

        // 遍歷 HashSet，處理以 uid_new 開頭的 UID
        for (String existingUid : new HashSet<>(updatedUids)) {
            // The loop walks a separate copy, so removing from updatedUids while iterating cannot
            // throw ConcurrentModificationException.
            if (existingUid.startsWith(uid_new)) {
                // 如果找到以 uid_new 開頭的 UID，刪除它
                updatedUids.remove(existingUid);
            }
        }
        // 將新的 UID 添加到更新後的 HashSet 中
        updatedUids.add(new_uid);

        // 將更新後的 HashSet 存回 SharedPreferences
        defaultPrefs.edit().putStringSet("p2p_uid", updatedUids).apply();
    }

    /**
     * The set returned by the framework must not be modified, so callers get an independent copy
     * they can edit and store back.
     */
    public static HashSet<String> getP2pUids() {
        // 從 SharedPreferences 中取出 StringSet，預設為空的 HashSet
        Set<String> uidSet = defaultPrefs.getStringSet("p2p_uid", new HashSet<String>());

        // 將原始 HashSet 複製為新的 HashSet
        return new HashSet<>(uidSet);
    }

    /**
     * Same copy-then-filter pattern as addP2pUid; the whole filtered set replaces the stored one
     * even when nothing matched.
     */
    public static void removeP2pUidsWithPrefix(String prefix) {
        // 取出目前的 HashSet
        HashSet<String> existingUids = getP2pUids();

        // 遍歷 HashSet，刪除以 prefix 開頭的 UID
        for (String uid : new HashSet<>(existingUids)) {
            if (uid.startsWith(prefix)) {
                existingUids.remove(uid);
            }
        }

        // 將更新後的 HashSet 存回 SharedPreferences
        defaultPrefs.edit().putStringSet("p2p_uid", existingUids).apply();
    }

    /**
     * The domain joins the known list if absent, and it becomes the current domain when add2List
     * is true or none is stored yet; both writes share one editor and one apply. Example: with no
     * current domain, calling with D and false both lists D and makes it current, while a later
     * call with E and false only lists E.
     */
    public static void setP2pDomainOtus(String p2pDomain_Otus , boolean add2List) {
        if (null == p2pDomain_Otus) {
            return;
        }
        SharedPreferences.Editor editor = defaultPrefs.edit();
        HashSet<String> existingList = getP2pDomainOtusList();
        if (!existingList.contains(p2pDomain_Otus)) {
            existingList.add(p2pDomain_Otus);
            editor.putStringSet("p2p_domain_otus_list", existingList);
        }

        if (add2List || (null == getP2pDomainOtus())) {
            editor.putString("p2p_domain_otus", p2pDomain_Otus);
        }

        editor.apply();
    }

    public static String getP2pDomainOtus() {
        // 從 SharedPreferences 中取出字串，預設為 null
        return defaultPrefs.getString("p2p_domain_otus", null);
    }

    public static HashSet<String> getP2pDomainOtusList() {
        // 從 SharedPreferences 中取出 StringSet，預設為空的 HashSet
        Set<String> uidSet = defaultPrefs.getStringSet("p2p_domain_otus_list", new HashSet<String>());

        // 將原始 HashSet 複製為新的 HashSet
        return new HashSet<>(uidSet);
    }

    /**
     * A null link is rejected with false and leaves the stored value unchanged; getLiveRtmpLink
     * falls back to an empty string when nothing was ever stored.
     */
    public static boolean setLiveRtmpLink(String link) {
        if (null == link) {
            return false;
        }

        return defaultPrefs.edit().putString("live_rtmp_link", link).commit();
    }

    public static String getLiveRtmpLink() {
        String link = defaultPrefs.getString("live_rtmp_link", "");

        return link;
    }

    /**
     * The flag is stored as a string, not a boolean, and null is rejected with false as in
     * setLiveRtmpLink.
     */
    public static boolean setLiveRtmpEnable(String enable) {
        if (null == enable) {
            return false;
        }

        return defaultPrefs.edit().putString("live_rtmp_enable", enable).commit();
    }

    public static String getLiveRtmpEnable() {
        String enable = defaultPrefs.getString("live_rtmp_enable", "");

        return enable;
    }
}
