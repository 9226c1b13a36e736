// Stand-in for the Unity LevelPlay SDK (com.unity3d.mediation): only the version the project reads by reflection; fetches nothing.
package com.unity3d.mediation;

public final class LevelPlay {
    private LevelPlay() {
    }

    /** Read by reflection (getMethod("getSdkVersion").invoke(null)). */
    public static String getSdkVersion() {
        return "8.4.0";
    }
}
