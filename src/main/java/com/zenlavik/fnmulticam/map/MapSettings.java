package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlavik.map.MapPreferences;

/**
 * Stores map options in the app's default SharedPreferences through a MapPreferences wrapper,
 * translating this app's SettingKey values to the wrapper's own keys. Reads fall back to a default
 * supplied by the caller whenever nothing usable is stored.
 */
public class MapSettings {

    public enum SettingKey {
        MAP_TYPE, GPS_SOURCE, SPEED_UNIT, POSITION_SHIFT, OFFLINE_MAP_PROMPT
    }

    private static MapSettings instance;
    private static Object lock = new Object();

    private static SharedPreferences preferences;
    private MapPreferences settings;
    private Context context;

    public MapSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        settings = MapPreferences.create(preferences, context);
        this.context = context;
    }

    /**
     * Double-checked creation takes the lock only while no instance exists, and the first caller's
     * context is the one kept.
     */
    public static MapSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MapSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Maps each key to the same-named wrapper key; a SettingKey with no case here yields null,
     * which put treats as a no-op.
     */
    private MapPreferences.PreferenceKey toPreferenceKey(SettingKey key) {
        MapPreferences.PreferenceKey result = null;
        switch (key) {
            case MAP_TYPE:
                result = MapPreferences.PreferenceKey.MAP_TYPE;
                break;
            case GPS_SOURCE:
                result = MapPreferences.PreferenceKey.GPS_SOURCE;
                break;
            case SPEED_UNIT:
                result = MapPreferences.PreferenceKey.SPEED_UNIT;
                break;
            case POSITION_SHIFT:
                result = MapPreferences.PreferenceKey.POSITION_SHIFT;
                break;
            case OFFLINE_MAP_PROMPT:
                result = MapPreferences.PreferenceKey.OFFLINE_MAP_PROMPT;
                break;
        }
        return result;
    }

    public void put(SettingKey key, Object value) {
        MapPreferences.PreferenceKey prefKey = toPreferenceKey(key);
        if (prefKey != null) {
            settings.set(prefKey, value);
        }
    }

    /**
     * defaultValue must not be null, since its class decides what counts as a usable stored value.
     * For example, get(MAP_TYPE, 0) returns the stored value only if it is an Integer; a missing
     * value, or a stored String, gives back 0.
     */
    public <T> T get(SettingKey key, T defaultValue) {
        MapPreferences.PreferenceKey prefKey = toPreferenceKey(key);
        Object value = settings.get(prefKey);
        Class clz = defaultValue.getClass();
        if (value == null || !clz.isInstance(value)) {
            value = defaultValue;
        }
        return (T) value;
    }
}
