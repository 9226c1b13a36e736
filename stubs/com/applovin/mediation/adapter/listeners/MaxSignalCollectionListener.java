// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter.listeners;

/** Only used as a parameter type of MaxSignalProvider.collectSignal; the project calls nothing on it. */
public interface MaxSignalCollectionListener {
}
