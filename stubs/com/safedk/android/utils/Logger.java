// Stand-in for the SafeDK SDK (com.safedk.android.utils): only the members this project calls; logs through android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SafeDK";

    private Logger() {}

    public static int d(String message) {
        return Log.d(TAG, String.valueOf(message));
    }
}
