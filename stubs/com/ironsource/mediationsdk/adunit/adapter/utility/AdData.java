// Stand-in for the ironSource / LevelPlay SDK (com.ironsource.mediationsdk): only the members this project's adapters call or override; fetches nothing.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The per-request data the host passes to a custom adapter: its configuration map. */
public class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration != null
                ? new HashMap<>(configuration) : Collections.<String, Object>emptyMap();
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
