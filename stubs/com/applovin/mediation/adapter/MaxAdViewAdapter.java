// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

/** Format interface a MaxAdapter subclass implements when it supports this format. */
public interface MaxAdViewAdapter {
    void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity,
                      MaxAdViewAdapterListener listener);
}
