/*
 * Stores analysis string values in one private SharedPreferences file through static methods, with
 * a version marker that wipes the file when it does not match.
 */
package com.zenlavik.fnmulticam.fragment.analysis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存儲 SharedPreferences
 */
public class PreferenceStore {

    /**
     * Stays null until init runs, so init must be called before any other method.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("ANALYSIS_DATABASE",
                Context.MODE_PRIVATE);
        // The empty default means a fresh store also fails the check: it is cleared and then gets
        // the marker written.
        String value = get("analysis_version", "");
        if (!value.equals("analysis_rule_1.1")) {
            clearAll();
            save("analysis_version", "analysis_rule_1.1");
        }
    }

    public static boolean clearAll() {
        return prefs.edit().clear().commit();
    }

    public static boolean save(String key, String value) {
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString(key, value).commit();
    }

    public static String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * read and write behave exactly like get and save.
     */
    public static String read(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static boolean write(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }
}
