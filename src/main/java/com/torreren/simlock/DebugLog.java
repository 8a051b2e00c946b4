package com.torreren.simlock;

import android.util.Log;

/**
 * A wrapper around {@link Log} class; only errors are written.
 * 
 */
public class DebugLog {

    // Debug output is disabled.
    public static void debug(String tag, String s) {
    }

    public static void error(String tag, String s) {
            Log.e(tag, s);
    }

    // Info output is disabled.
    public static void info(String tag, String s) {
    }
}
