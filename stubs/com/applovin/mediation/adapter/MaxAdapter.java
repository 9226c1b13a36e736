// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

/**
 * What every adapter the host loads by class name is (through MediationAdapterBase).
 * An abstract class rather than an interface: a Kotlin adapter of this project names
 * OnCompletionListener unqualified, and Kotlin finds nested types of superclasses only, not of
 * superinterfaces. So the Max*Adapter format interfaces do not extend it; a host casts the loaded
 * adapter to MaxAdapter and checks the format interfaces with instanceof.
 */
public abstract class MaxAdapter {
    public abstract void initialize(MaxAdapterInitializationParameters parameters, Activity activity,
                                    OnCompletionListener listener);

    public abstract String getSdkVersion();

    public abstract String getAdapterVersion();

    public abstract void onDestroy();

    public enum InitializationStatus {
        INITIALIZED_SUCCESS,
        INITIALIZED_FAILURE
    }

    public interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String message);
    }
}
