// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAd;

/** Implemented by the host; adapters call it back. Bundles may be null. */
public interface MaxNativeAdAdapterListener {
    void onNativeAdLoaded(MaxNativeAd ad, Bundle extraInfo);

    void onNativeAdLoadFailed(MaxAdapterError error);

    void onNativeAdDisplayed(Bundle extraInfo);

    void onNativeAdClicked();

    void onNativeAdClicked(Bundle extraInfo);
}
