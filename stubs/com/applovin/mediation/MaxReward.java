// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation;

/** The reward an adapter hands to MaxRewardedAdapterListener.onUserRewarded; the host reads it. */
public interface MaxReward {
    String getLabel();

    int getAmount();
}
