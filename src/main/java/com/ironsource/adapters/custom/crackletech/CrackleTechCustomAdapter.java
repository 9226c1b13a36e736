package com.ironsource.adapters.custom.crackletech;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.core.CrackleMediationManager;

/**
 * The CrackleTech custom network of ironSource: the adapter class that CrackleTechCustomInterstitial
 * and CrackleTechCustomRewardedVideo name as their network. The host initialises it before any ad
 * load; that starts the Crackle SDK.
 */
public class CrackleTechCustomAdapter extends BaseAdapter {

    /**
     * Success is reported once the Crackle SDK has started (its ad-unit map in, its networks started).
     */
    @Override
    public void init(@NonNull AdData adData, @NonNull Context context, @NonNull NetworkInitializationListener listener) {
        try {
            CrackleSdk.INSTANCE.initialize(context, listener::onInitSuccess);
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s2&av=1.2.7.3");
            listener.onInitFailed(-1, "Internal Error");
        }
    }

    @Override
    public String getNetworkSDKVersion() {
        return "1.2.7";
    }

    @Override
    public String getAdapterVersion() {
        // This value has to stay in step with the "av=" part of the tag passed to every
        // logSspException call.
        return "1.2.7.3";
    }
}
