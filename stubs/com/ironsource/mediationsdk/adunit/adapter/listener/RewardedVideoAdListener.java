// Stand-in for the ironSource / LevelPlay SDK (com.ironsource.mediationsdk): only the members this project's adapters call or override; fetches nothing.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

/** Implemented by the host; custom rewarded video adapters call it back. */
public interface RewardedVideoAdListener {
    void onAdLoadSuccess();

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdOpened();

    void onAdStarted();

    void onAdVisible();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdClicked();

    void onAdRewarded();

    void onAdClosed();

    void onAdEnded();
}
