/*
 * Keeps one process-wide debug switch, off by default; log writes to Android's debug log only
 * while it is on.
 */
package com.garnovan.cqll.aligames.utils;

import android.util.Log;

public class Logger {
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
