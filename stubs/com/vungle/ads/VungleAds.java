// Stand-in for the Vungle / Liftoff Monetize SDK (com.vungle.ads): only the version the project reads by reflection; fetches nothing.
package com.vungle.ads;

public final class VungleAds {
    private VungleAds() {
    }

    /** Read by reflection (getMethod("getSdkVersion").invoke(null)). */
    public static String getSdkVersion() {
        return "7.4.0";
    }
}
