// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

/** Implemented by the host. The Boolean privacy flags are null when the host does not know them. */
public interface MaxAdapterParameters {
    Bundle getServerParameters();

    Bundle getCustomParameters();

    Boolean hasUserConsent();

    Boolean isDoNotSell();

    String getConsentString();
}
