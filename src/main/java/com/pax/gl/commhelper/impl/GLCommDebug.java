/*
 * Filters log messages by one shared level before passing them to AppLog. DEBUG_LEVEL_ALL lets
 * debug, warn and error through, DEBUG_LEVEL_W passes warn and error, DEBUG_LEVEL_E passes error
 * only, and DEBUG_LEVEL_NONE passes nothing. The other static methods forward to one of these
 * three.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.baifutong.api.AppLog;

public class GLCommDebug {

    /**
     * The default is W, so debug messages stay silent until setDebugLevel(DEBUG_LEVEL_ALL) is
     * called.
     */
    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_W;

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }

    static void logDebug(String tag, String message) {
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.gld(tag, message);
        }
    }

    static void logWarn(String tag, String message) {
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_W || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.glw(tag, message);
        }
    }

    static void logError(String tag, String message) {
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_E || debugLevel == EDebugLevel.DEBUG_LEVEL_W
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.gle(tag, message);
        }
    }

    static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    static void info(String tag, String message) {
        logDebug(tag, message);
    }

    static void warn(String tag, String message) {
        logWarn(tag, message);
    }

    static void error(String tag, String message) {
        logError(tag, message);
    }

    static void b(String tag, String message) {
        logDebug(tag, message);
    }

    static void c(String tag, String message) {
        logDebug(tag, message);
    }

    static void d(String tag, String message) {
        logError(tag, message);
    }

    /**
     * Declaration order has no effect, because each log method lists the levels it accepts
     * explicitly.
     */
    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
        DEBUG_LEVEL_W,
        DEBUG_LEVEL_E
    }
}
