/*
 * Connects the mediation framework's rewarded-video adapter calls to a CrackleRewardedAd, in the
 * same way as the interstitial adapter but with a reward callback added. loadAd builds the ad
 * object, maps its lifecycle callbacks and its reward onto RewardedVideoAdListener, applies an
 * optional floor and test mode, then requests an ad. The rewardedAd field is the state shared by
 * all four adapter methods. The SDK callbacks and destroyAd each release the field and set it to
 * null, so showing again needs a fresh loadAd. loadAd, showAd, isAdAvailable and destroyAd each
 * catch Throwable and log it instead of throwing.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleReward;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.altenia.core.domain.manager.ThreadManager;
import tech.jalvalor.core_sdk.core.CrackleMediationManager;
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;

public class CrackleTechCustomRewardedVideo extends BaseRewardedVideo<CrackleTechCustomAdapter> {
    /**
     * The ad from the most recent loadAd. It is null before loading and after any release.
     */
    public CrackleRewardedAd rewardedAd;

    public CrackleTechCustomRewardedVideo(@NonNull NetworkSettings settings) {
        super(settings);
    }

    @Override
    public void loadAd(@NonNull AdData adData, @NonNull Context context, @NonNull RewardedVideoAdListener listener) {
        try {
            // The mediation mode and the mediation data are reset on every load, before the ad
            // object exists.
            CrackleMediationManager.INSTANCE.setMediationMode("2");
            CrackleMediationUtil.getInstance().setMediationData();
            String adUnitId;
            // A value that is not a String breaks this cast, and the outer catch reports it as an
            // "Internal Error" no-fill.
            String ad = (String) adData.getConfiguration().get("adUnitId");

            // With no adUnitId configured, the empty string is passed, never null.
            if (ad == null)
                adUnitId = "";
            else
                adUnitId = ad;

            // Only the test-ad flag below uses these server parameters.
            CrackleMediationUtil.ServerParams serverParams = CrackleMediationUtil.getServerParams(adData);

            rewardedAd = new CrackleRewardedAd(context, adUnitId);
            rewardedAd.setListener(new CrackleNewAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    // Closed and ended are posted together to a background task. The release after
                    // this block happens immediately and does not wait for them.
                    ThreadManager.INSTANCE.runBackgroundTask(() -> {
                        listener.onAdClosed();
                        listener.onAdEnded();
                    });
                    // destroyAd may have cleared the field already, hence the null check.
                    if (rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdDisplayed() {
                    listener.onAdStarted();
                    listener.onAdVisible();
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdsError adsError) {
                    // All network load errors map to no fill, and only the code and message carry
                    // the real cause.
                    ThreadManager.INSTANCE.runBackgroundTask(() -> {
                        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adsError.getCode(), adsError.getMessage());
                    });
                    if (rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdFailedToShow(@NonNull AdsError adsError) {
                    // A show failure reported by the SDK also releases the ad, so isAdAvailable is
                    // false afterwards.
                    ThreadManager.INSTANCE.runBackgroundTask(() -> {
                        listener.onAdShowFailed(adsError.getCode(), adsError.getMessage());
                    });
                    if (rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdImpression() {
                    listener.onAdOpened();
                }

                @Override
                public void onAdLoaded(double v) {
                    // The value passed with the load is dropped; only success is reported.
                    listener.onAdLoadSuccess();
                }
            });

            // The reward object's contents are ignored. The framework is told only that a reward
            // happened.
            rewardedAd.setRewardedListener((CrackleReward crackleReward) -> listener.onAdRewarded());

            try {
                // The integer string is divided by 100. For example, "99" becomes 0.99 and "0"
                // becomes 0.0. A non-integer value throws inside parseInt, is logged, and no floor
                // is set.
                String floorPriceString = (String) adData.getConfiguration().get("floorPrice");
                if (floorPriceString != null) {
                    int floorPrice = Integer.parseInt(floorPriceString);
                    rewardedAd.sfp((double) floorPrice / 100);
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s2&av=1.2.7.3");
            }


            try {
                // Test ads are turned on only when the flag parses as "true" (in any case). A null
                // or other value keeps them off.
                if (Boolean.parseBoolean(serverParams.isTestAdEnabled())) {
                    rewardedAd.enableTestAd();
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s2&av=1.2.7.3");
            }
            // The request is sent last, so it carries the reward listener, the floor and the test
            // setting.
            rewardedAd.loadAd();
        } catch (Throwable th) {
            // This load failure is reported synchronously on the caller's thread.
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Internal Error");
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s2&av=1.2.7.3");
        }
    }

    @Override
    public void showAd(@NonNull AdData adData, @NonNull Activity activity, @NonNull RewardedVideoAdListener listener) {
        try {
            // A null field after a release or without a load throws here, and the catch answers
            // "Internal Error".
            if (rewardedAd.isReady()) {
                rewardedAd.showAd(activity);
            } else {
                // isReady is read a second time just to include it in the log text.
                CrackleMediationManager.INSTANCE.logSspException("Failed to show rewarded ad. Ad ready = " +
                        rewardedAd.isReady(), "adapter=s2&av=1.2.7.3");

                ThreadManager.INSTANCE.runBackgroundTask(() -> {
                    listener.onAdShowFailed(-1, "Failed to show rewarded ad");
                });
            }
        } catch (Throwable throwable) {
            listener.onAdShowFailed(-1, "Internal Error");
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(throwable), "adapter=s2&av=1.2.7.3");
        }
    }

    @Override
    public boolean isAdAvailable(@NonNull AdData adData) {
        boolean isAdAvailable = false;
        try {
            // An exception from a null field is caught, so the method returns false rather than
            // throwing.
            isAdAvailable = rewardedAd.isReady();
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s2&av=1.2.7.3");
        }

        return isAdAvailable;
    }

    @Override
    public void destroyAd(@NonNull AdData adData) {
        try {
            // The null check turns repeated destroy calls, or a destroy after an SDK-side release,
            // into no-ops.
            if (rewardedAd != null) {
                rewardedAd.releaseInstance();
                rewardedAd = null;
            }
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s2&av=1.2.7.3");
        }
    }
}
