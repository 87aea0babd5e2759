/*
 * Gates this package's log output by one static level, WARN by default; debug lines print only at
 * ALL, warnings at W or ALL, and errors at every level except NONE, so level E prints errors
 * alone.
 */
package com.pax.gl.baifutong.api;

public class GLBaiFuTongDebug {

    /**
     * Static, so one setDebugLevel call changes logging for every caller in the process.
     */
    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_W;

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }

    static void debug(String tag, String message) {
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.gld(tag, message);
        }
    }

    static void warn(String tag, String message) {
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_W || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.glw(tag, message);
        }
    }

    static void error(String tag, String message) {
        if (debugLevel != EDebugLevel.DEBUG_LEVEL_NONE) {
            AppLog.gle(tag, message);
        }
    }

    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
        DEBUG_LEVEL_W,
        DEBUG_LEVEL_E
    }
}
