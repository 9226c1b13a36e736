// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads;

/** Test knobs of the stand-in (not part of the real SDK). */
public final class StandInControl {
    /** When true, every load reports onAdFailedToLoad(LoadAdError code 3 "No fill."). */
    public static volatile boolean failLoad = false;

    /** When true, every full-screen show reports onAdFailedToShowFullScreenContent(AdError code 0). */
    public static volatile boolean failShow = false;

    /** Value (millionths of a currency unit) reported by each paid event. */
    public static volatile long paidValueMicros = 0L;

    /** What the SDK last passed to MobileAds.setAppMuted. */
    public static volatile boolean appMuted = false;

    private StandInControl() {}
}
