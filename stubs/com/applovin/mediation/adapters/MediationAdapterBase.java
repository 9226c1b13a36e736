// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Base class of the adapters the host loads by class name (constructor taking AppLovinSdk).
 * loadNativeAd / loadAppOpenAd / showAppOpenAd are declared here (empty) because an adapter of
 * this project overrides them without listing MaxNativeAdAdapter / MaxAppOpenAdapter; the host
 * calls them only on adapters that implement those interfaces.
 */
public abstract class MediationAdapterBase extends MaxAdapter {
    private final AppLovinSdk sdk;

    public MediationAdapterBase(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    protected Context getApplicationContext() {
        return sdk != null ? sdk.getApplicationContext() : null;
    }

    /** The tag this host gives its mediation requests. */
    protected String mediationTag() {
        return "applovin_max_" + AppLovinSdk.VERSION;
    }

    /**
     * Fetches nothing: the future is already complete with no drawable, so callers build the ad
     * without that image.
     */
    protected Future<Drawable> createDrawableFuture(String url, Resources resources) {
        return CompletableFuture.completedFuture(null);
    }

    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity,
                             MaxNativeAdAdapterListener listener) {
    }

    public void loadAppOpenAd(MaxAdapterResponseParameters parameters, Activity activity,
                              MaxAppOpenAdapterListener listener) {
    }

    public void showAppOpenAd(MaxAdapterResponseParameters parameters, Activity activity,
                              MaxAppOpenAdapterListener listener) {
    }
}
