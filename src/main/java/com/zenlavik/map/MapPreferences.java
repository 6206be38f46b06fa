/*
 * Holds the map settings in a static key-to-value map, either loaded from SharedPreferences or
 * filled with defaults, and writes every change back. create must run first: it records the
 * context, checks Google Play services when storage is given, and builds an instance whose
 * constructor rebuilds the shared map. get reads from that map, and set stores a value and
 * rewrites all keys through save. Int keys hold Integer values and the two boolean keys hold
 * Boolean values.
 */
package com.zenlavik.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.EnumMap;
import java.util.EnumSet;

public class MapPreferences {
    /**
     * Static, so each new instance replaces the map that every earlier instance reads from.
     */
    private static EnumMap<PreferenceKey, Object> values;
    /**
     * Set only by create when preferences are given; the no-storage path leaves the previous
     * value, which starts as false.
     */
    private static boolean googleAvailable;
    private static Context context;
    private SharedPreferences preferences;

    public static float defaultZoom = 10f;

    public enum PreferenceKey {
        MAP_TYPE,
        GOOGLE_MAP_MODE,
        GAODE_MAP_MODE,
        GPS_SOURCE,
        SPEED_UNIT,
        POSITION_SHIFT,
        OFFLINE_MAP_PROMPT
    }

    static {
        googleAvailable = false;
    }

    private MapPreferences() {
        values = new EnumMap<>(PreferenceKey.class);

        // With no storage, the int keys get an Integer default: 1 for GPS_SOURCE and 0 for the
        // rest. The two boolean keys get the same Boolean defaults as the stored path.
        for(PreferenceKey key : EnumSet.allOf(PreferenceKey.class)) {
            values.put(key, defaultValue(key));
        }
        values.put(PreferenceKey.POSITION_SHIFT, false);
        values.put(PreferenceKey.OFFLINE_MAP_PROMPT, true);
    }

    private MapPreferences(SharedPreferences preferences) {
        values = new EnumMap<>(PreferenceKey.class);
        // isGoogleAvailable reads the flag that create sets just before calling this constructor,
        // so that order must hold. A stored or absent map_type of 0 becomes 1 when Google is
        // unavailable; any other stored type is kept.
        this.preferences = preferences;

        // fall back to map type 1 when Google services are missing
        if(!isGoogleAvailable() && preferences.getInt("map_type", 0) == 0)
            values.put(PreferenceKey.MAP_TYPE, 1);
        else
            values.put(PreferenceKey.MAP_TYPE, preferences.getInt("map_type", 0));

        values.put(PreferenceKey.GOOGLE_MAP_MODE, preferences.getInt("google_map_mode", 0));
        values.put(PreferenceKey.GAODE_MAP_MODE, preferences.getInt("gaode_map_mode", 0));
        values.put(PreferenceKey.GPS_SOURCE, preferences.getInt("gps_source", 1));
        values.put(PreferenceKey.SPEED_UNIT, preferences.getInt("speed_unit", 0));
        values.put(PreferenceKey.POSITION_SHIFT, preferences.getBoolean("position_shift", false));
        values.put(PreferenceKey.OFFLINE_MAP_PROMPT, preferences.getBoolean("offline_prompt", true));
    }

    public static MapPreferences create(SharedPreferences preferences, Context context) {
        MapPreferences.context = context;

        if(preferences == null) {
            return new MapPreferences();
        } else {
            googleAvailable = isGooglePlayAvailable();
            return new MapPreferences(preferences);
        }
    }

    public static boolean isGoogleAvailable() {
        return googleAvailable;
    }

    /**
     * Type 0 needs Google Play services, type 1 is always usable, and every other number is
     * reported unavailable.
     */
    public static boolean isMapTypeAvailable(int type) {
        switch (type) {
            case 0:
                return isGoogleAvailable();
            case 1:
                return true;
        }
        return false;
    }

    private int defaultValue(PreferenceKey key) {
        int value = 0;
        switch (key) {
            case GPS_SOURCE:
                value = 1;
                break;
        }
        return value;
    }

    /**
     * Rewrites all seven keys, not only the changed one. The casts unbox, so an int key set to a
     * non-Integer or a boolean key set to a non-Boolean throws ClassCastException here. apply
     * updates the in-memory store at once and writes to disk in the background.
     */
    private synchronized void save() {
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("gps_source", (int)values.get(PreferenceKey.GPS_SOURCE));
            editor.putInt("map_type", (int)values.get(PreferenceKey.MAP_TYPE));
            editor.putInt("google_map_mode", (int)values.get(PreferenceKey.GOOGLE_MAP_MODE));
            editor.putInt("gaode_map_mode", (int)values.get(PreferenceKey.GAODE_MAP_MODE));
            editor.putInt("speed_unit", (int)values.get(PreferenceKey.SPEED_UNIT));
            editor.putBoolean("offline_prompt", (boolean)values.get(PreferenceKey.OFFLINE_MAP_PROMPT));
            editor.putBoolean("position_shift", (boolean)values.get(PreferenceKey.POSITION_SHIFT));

            editor.apply();
        }
    }

    public Object get(PreferenceKey key) {
        return values.get(key);
    }

    /**
     * Without storage the change lives only in the static map.
     */
    public void set(PreferenceKey key, Object value) {
        values.put(key, value);
        save();
    }

    private static boolean isGooglePlayAvailable() {
        // Uses the context stored by create, so create must run before this.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }
}
