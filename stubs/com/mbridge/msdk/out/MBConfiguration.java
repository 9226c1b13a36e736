// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

/** The project reads SDK_VERSION by reflection (getDeclaredField + get(null)). */
public final class MBConfiguration {
    private MBConfiguration() {}

    public static final String SDK_VERSION = "MAL_standin";
}
