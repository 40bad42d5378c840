package com.garmelio.watchfaces.lwp;

import android.util.Log;

/**
 * The engine's log: every line goes to the Android log under one tag.
 */
public class KMErrors {
    private static final String TAG = "KMGE";

    public static void LogInfo(String message) {
        Log.i(TAG, message);
    }

    public static void LogError(String message) {
        Log.e(TAG, message);
    }
}
