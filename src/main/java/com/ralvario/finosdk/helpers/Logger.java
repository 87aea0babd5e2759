package com.ralvario.finosdk.helpers;

/**
 * Logging entry points; both methods produce no output.
 */
public class Logger {

    public static void logError(String error) {
    }

    /**
     * Callers pass key values such as the TMK, so any output added here carries them.
     */
    public static void log(String message) {
    }
}
