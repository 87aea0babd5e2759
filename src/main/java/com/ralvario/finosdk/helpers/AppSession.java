/*
 * Holds one lazily created session instance for the whole process.
 */
package com.ralvario.finosdk.helpers;

import android.content.Context;

/**
 * Process-wide session object of the SDK.
 */
public class AppSession {
    private static AppSession instance;
    private final Context context;

    private AppSession(Context context) {
        // Only the first caller's context is used, and only its application context is kept.
        this.context = context.getApplicationContext();
    }

    public static AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }
        return instance;
    }
}
