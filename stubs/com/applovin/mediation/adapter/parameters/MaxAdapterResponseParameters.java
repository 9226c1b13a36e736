// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter.parameters;

/** Implemented by the host for each load/show request. */
public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getAdUnitId();

    String getThirdPartyAdPlacementId();
}
