// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A plain FrameLayout. loadAd posts onAdLoaded (or onAdFailedToLoad when StandInControl.failLoad),
 * then onAdImpression and one paid event.
 */
public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private OnPaidEventListener onPaidEventListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /** Null until a load has succeeded. */
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public void loadAd(AdRequest request) {
        StandInSupport.post(() -> {
            AdListener l = adListener;
            if (StandInControl.failLoad) {
                if (l != null) l.onAdFailedToLoad(StandInSupport.noFill());
                return;
            }
            markLoaded();
            if (l != null) l.onAdLoaded();
            reportImpression(l);
        });
    }

    /** Sets the response of a filled request (used by AdLoader too). */
    void markLoaded() {
        responseInfo = StandInSupport.newResponseInfo();
    }

    /** Posts onAdImpression to l and then one paid event to the listener set by then. */
    void reportImpression(AdListener l) {
        StandInSupport.post(() -> {
            if (l != null) l.onAdImpression();
            StandInSupport.reportPaid(onPaidEventListener);
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
