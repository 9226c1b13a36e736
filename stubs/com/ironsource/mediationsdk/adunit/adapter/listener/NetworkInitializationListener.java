// Stand-in for the ironSource / LevelPlay SDK (com.ironsource.mediationsdk): only the members this project's adapters call or override; fetches nothing.
package com.ironsource.mediationsdk.adunit.adapter.listener;

/** Implemented by the host; a custom network's adapter reports the end of its init to it. */
public interface NetworkInitializationListener {
    void onInitSuccess();

    void onInitFailed(int errorCode, String errorMessage);
}
