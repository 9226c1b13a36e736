// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.foundation.same.net;

/**
 * The project calls b(String) by reflection (getDeclaredMethod("b", String.class), invoked
 * statically with the mediation name) and ignores the result; it does nothing here.
 */
public class Aa {
    public static void b(String mediationName) {}
}
