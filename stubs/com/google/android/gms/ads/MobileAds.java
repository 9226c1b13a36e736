// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = RequestConfiguration.initial();

    private MobileAds() {}

    /**
     * Does nothing here, unlike the real SDK, which starts its initialization.
     */
    public static void initialize(Context context) {}

    /** Reports completion on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandInSupport.post(() -> {
            if (listener != null) listener.onInitializationComplete(new InitializationStatus() {});
        });
    }

    /** Always 24.0.0. */
    public static VersionInfo getVersion() { return new VersionInfo(24, 0, 0); }

    /** Kept in StandInControl.appMuted. */
    public static void setAppMuted(boolean muted) { StandInControl.appMuted = muted; }

    /**
     * Ignores the volume here; the real SDK applies it to ad audio.
     */
    public static void setAppVolume(float volume) {}

    public static void registerWebView(WebView webView) {}

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
