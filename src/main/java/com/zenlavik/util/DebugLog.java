package com.zenlavik.util;

import android.util.Log;

/**
 * All output goes under one shared tag, with the caller's tag placed in the message text.
 */
public class DebugLog {
    /**
     * Public and mutable, so any code can switch logging off at runtime.
     */
    static public boolean enabled = true;
    static final private String TAG = "AppLog";

    static public void info(String tag, String info) {
        if (enabled)
            Log.i(TAG, tag + ": " + info);
    }

    static public void debug(String tag, String debug) {
        if (enabled)
            Log.d(TAG, tag + ": " + debug);
    }
}
