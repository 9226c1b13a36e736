// Stand-in for the ironSource / LevelPlay SDK (com.ironsource.mediationsdk): only the members this project's adapters call or override; fetches nothing.
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

/** Base class of a custom network's adapter; the host creates it by name and initialises it before any ad load. */
public abstract class BaseAdapter {
    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);

    public abstract String getNetworkSDKVersion();

    public abstract String getAdapterVersion();
}
