// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the version the project reads by reflection; fetches nothing.
package com.unity3d.ads;

public final class UnityAds {
    /** Read by reflection (getDeclaredField("version"), static). */
    private static String version = "4.12.0";

    private UnityAds() {
    }

    public static String getVersion() {
        return version;
    }
}
