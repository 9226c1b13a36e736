// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.newinterstitial.out;

/** Only named by callbacks of an adapter build absent from the project; nothing loads it. */
public class MBNewInterstitialHandler {
    public boolean isReady() {
        return false;
    }

    public void clearVideoCache() {}
}
