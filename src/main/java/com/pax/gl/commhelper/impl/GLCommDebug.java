package com.pax.gl.commhelper.impl;

public class GLCommDebug {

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

    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
        DEBUG_LEVEL_W,
        DEBUG_LEVEL_E
    }
}
