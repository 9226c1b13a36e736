// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.ads.StandInControl;

import java.util.UUID;

/**
 * Answers as a plain device does: a random advertising id kept for the process, ad tracking not
 * limited. A test may ask for the all-zero id of a device without one (StandInControl.zeroAdId).
 */
public final class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    private AdvertisingIdClient() {}

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(StandInControl.zeroAdId ? "00000000-0000-0000-0000-000000000000" : ID, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() { return id; }

        public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
    }
}
