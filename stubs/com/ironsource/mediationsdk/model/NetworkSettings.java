// Stand-in for the ironSource / LevelPlay SDK (com.ironsource.mediationsdk): only the members this project's adapters call or override; fetches nothing.
package com.ironsource.mediationsdk.model;

/** The network settings the host gives each custom adapter instance; the project reads nothing from it. */
public class NetworkSettings {
    public NetworkSettings() {
    }
}
