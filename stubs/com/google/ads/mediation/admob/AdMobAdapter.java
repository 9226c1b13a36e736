// Stand-in for the Google Mobile Ads SDK's AdMob adapter (com.google.ads.mediation.admob): only the members this project calls; fetches nothing.
package com.google.ads.mediation.admob;

/** Only its class object is used, as the key of network extras bundles. */
public final class AdMobAdapter {
    public AdMobAdapter() {}
}
