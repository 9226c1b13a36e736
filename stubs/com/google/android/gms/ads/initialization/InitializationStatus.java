// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.initialization;

/** Handed to OnInitializationCompleteListener; the project reads nothing from it. */
public interface InitializationStatus {
}
