/*
 * Static wrappers over android.util.Log. Each checks logEnabled first and writes "tag: message"
 * under the single tag AppLog, so one log filter catches the app's whole output.
 */
package com.zenlavik.common;

import android.util.Log;

/**
 * All output goes under one shared tag, with the caller's tag placed in the message text.
 */
public class Logger {
    /**
     * Public and mutable, so any code can switch logging off at runtime.
     */
    static public boolean logEnabled = true;
    static final private String TAG = "AppLog";

    static public void info(String tag, String info) {
        if (logEnabled)
            Log.i(TAG, tag + ": " + info);
    }

    static public void debug(String tag, String debug) {
        if (logEnabled)
            Log.d(TAG, tag + ": " + debug);
    }

    /**
     * Writes at verbose level.
     */
    static public void log(String tag, String log) {
        if (logEnabled)
            Log.v(TAG, tag + ": " + log);
    }

    static public void e(String tag, String error) {
        if (logEnabled)
            Log.e(TAG, tag + ": " + error);
    }

    /**
     * Does the same as e, under a longer name.
     */
    static public void error(String tag, String error) {
        e(tag, error);
    }
}
