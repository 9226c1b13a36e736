// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInControl;
import com.google.android.gms.ads.StandInSupport;

public final class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = StandInSupport.newResponseInfo();
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private volatile OnPaidEventListener onPaidEventListener;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Posts onAdLoaded with an ad for adUnitId, or onAdFailedToLoad when StandInControl.failLoad. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        StandInSupport.post(() -> {
            if (StandInControl.failLoad) {
                loadCallback.onAdFailedToLoad(StandInSupport.noFill());
            } else {
                loadCallback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    /** Posts shown, impression, one paid event, the reward (amount 1, type "reward") and dismissed; or the show failure when StandInControl.failShow. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        StandInSupport.showFullScreen(() -> fullScreenContentCallback, () -> onPaidEventListener, listener);
    }
}
