// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

/** Format interface a MaxAdapter subclass implements when it supports this format. */
public interface MaxAppOpenAdapter {
    void loadAppOpenAd(MaxAdapterResponseParameters parameters, Activity activity,
                       MaxAppOpenAdapterListener listener);

    void showAppOpenAd(MaxAdapterResponseParameters parameters, Activity activity,
                       MaxAppOpenAdapterListener listener);
}
