// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech;

import android.content.Context;

/** Inactive until {@link #activate} is called (the SDK's init does that); nothing is loaded. */
public final class Omid {
    private static volatile boolean active;

    private Omid() {}

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
