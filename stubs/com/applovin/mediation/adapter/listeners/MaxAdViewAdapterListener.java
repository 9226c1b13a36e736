// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

/** Implemented by the host; adapters call it back. */
public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View adView);

    void onAdViewAdLoadFailed(MaxAdapterError error);

    void onAdViewAdClicked();

    /** The load with the network's extras (creative id, size); by default the plain load callback. */
    default void onAdViewAdLoaded(View adView, Bundle extraInfo) {
        onAdViewAdLoaded(adView);
    }

    default void onAdViewAdDisplayed() {
    }

    default void onAdViewAdHidden() {
    }
}
