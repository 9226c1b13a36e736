// The Google Mobile Ads stand-in's test switches: not part of the real SDK, and no member the project calls.
package com.google.android.gms.ads;

/** Test knobs of the stand-in (not part of the real SDK). */
public final class StandInControl {
    /** When true, every load reports onAdFailedToLoad(LoadAdError code 3 "No fill."). */
    public static volatile boolean failLoad = false;

    /** When true, every full-screen show reports onAdFailedToShowFullScreenContent(AdError code 0). */
    public static volatile boolean failShow = false;

    /** When true, AdvertisingIdClient answers the all-zero id of a device without one. */
    public static volatile boolean zeroAdId = false;

    /** What the SDK last passed to MobileAds.setAppMuted. */
    public static volatile boolean appMuted = false;

    private StandInControl() {}
}
