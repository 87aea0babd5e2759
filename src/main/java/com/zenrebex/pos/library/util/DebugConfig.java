package com.zenrebex.pos.library.util;

/**
 * Switch for the library's debug logging.
 */
public final class DebugConfig {
    public static boolean debug = false;

    private DebugConfig() {
    }
}
