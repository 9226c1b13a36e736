// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter.parameters;

/** Implemented by the host for MaxAdapter.initialize. */
public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
