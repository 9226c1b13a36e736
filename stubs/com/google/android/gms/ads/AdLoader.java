// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * loadAd posts one ad: an AdManagerAdView when forAdManagerAdView was registered, otherwise a
 * NativeAd built from the unit id; then onAdImpression to the AdListener and one paid event to the
 * listener set on the ad by then. With StandInControl.failLoad, onAdFailedToLoad instead.
 */
public final class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final OnAdManagerAdViewLoadedListener viewListener;
    private final AdSize[] viewSizes;
    private final AdListener adListener;

    private AdLoader(Builder b) {
        this.context = b.context;
        this.adUnitId = b.adUnitId;
        this.nativeListener = b.nativeListener;
        this.viewListener = b.viewListener;
        this.viewSizes = b.viewSizes;
        this.adListener = b.adListener;
    }

    public void loadAd(AdRequest request) {
        StandInSupport.post(() -> {
            AdListener l = adListener;
            if (StandInControl.failLoad || (viewListener == null && nativeListener == null)) {
                if (l != null) l.onAdFailedToLoad(StandInSupport.noFill());
                return;
            }
            // When both formats are registered, this stub always returns the AdManagerAdView,
            // whereas the Google Mobile Ads loader delivers whichever format the served ad is.
            if (viewListener != null) {
                AdManagerAdView view = new AdManagerAdView(context);
                view.setAdUnitId(adUnitId);
                view.setAdSizes(viewSizes);
                BaseAdView base = view;
                base.markLoaded();
                viewListener.onAdManagerAdViewLoaded(view);
                base.reportImpression(l);
            } else {
                NativeAd ad = new NativeAd(adUnitId);
                nativeListener.onNativeAdLoaded(ad);
                StandInSupport.post(() -> {
                    if (l != null) l.onAdImpression();
                    StandInSupport.reportPaid(ad.getOnPaidEventListener());
                });
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener viewListener;
        private AdSize[] viewSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            this.viewListener = listener;
            this.viewSizes = adSizes == null ? new AdSize[0] : adSizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * This stub drops the options, unlike the Google Mobile Ads SDK, which applies them to the
         * native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
