/*
 * Writes debug messages to Logcat only while the global logging flag is set.
 */
package com.ralvario.finosdk.util;

import android.util.Log;

import com.ralvario.finosdk.helpers.AppConstants;

/**
 * Debug logging, on while AppConstants.loggingEnabled is set.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        if (AppConstants.loggingEnabled) {
            // String.valueOf turns a null message into "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }
}
