// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.sdk;

import android.content.Context;

/** The host SDK object handed to each adapter's constructor. */
public class AppLovinSdk {
    public static final String VERSION = "13.0.0";
    public static final int VERSION_CODE = 13000000;

    private final Context applicationContext;

    public AppLovinSdk(Context context) {
        this.applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** Read by MediationAdapterBase.getApplicationContext(). */
    public Context getApplicationContext() {
        return applicationContext;
    }
}
