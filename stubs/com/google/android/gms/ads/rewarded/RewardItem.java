// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.rewarded;

/** The stand-in's reward: amount 1, type "reward". */
public interface RewardItem {
    int getAmount();

    String getType();
}
