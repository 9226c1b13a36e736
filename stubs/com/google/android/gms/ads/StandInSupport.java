// Shared plumbing of the Google Mobile Ads stand-in: not part of the real SDK, and no member the project calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/** Shared plumbing of the stand-in classes (not part of the real SDK): main-thread posting and plain results. */
public final class StandInSupport {
    private static final AtomicLong COUNTER = new AtomicLong();

    private StandInSupport() {}

    /** Runs r later on the main thread. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A fresh response for a filled request, served by the AdMob adapter. */
    public static ResponseInfo newResponseInfo() {
        return new ResponseInfo("standin-" + COUNTER.incrementAndGet(), "com.google.ads.mediation.admob.AdMobAdapter");
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", null);
    }

    public static AdError showFailure() {
        return new AdError(0, "Stand-in show failure.");
    }

    /** Reports one paid event (of no value: nothing is paid here) to l, if l is set. */
    public static void reportPaid(OnPaidEventListener l) {
        if (l != null) {
            l.onPaidEvent(new AdValue(0L));
        }
    }

    /**
     * Posts the callbacks of one full-screen show: shown, impression, paid event, reward (when a
     * reward listener is given) and dismissed; or the show failure when StandInControl.failShow.
     * The callback and paid listener are read when each step runs.
     */
    public static void showFullScreen(Supplier<FullScreenContentCallback> callback,
                                      Supplier<OnPaidEventListener> paid,
                                      OnUserEarnedRewardListener reward) {
        if (StandInControl.failShow) {
            post(() -> {
                FullScreenContentCallback c = callback.get();
                if (c != null) c.onAdFailedToShowFullScreenContent(showFailure());
            });
            return;
        }
        post(() -> {
            FullScreenContentCallback c = callback.get();
            if (c != null) c.onAdShowedFullScreenContent();
        });
        post(() -> {
            FullScreenContentCallback c = callback.get();
            if (c != null) c.onAdImpression();
        });
        post(() -> reportPaid(paid.get()));
        if (reward != null) {
            post(() -> reward.onUserEarnedReward(new RewardItem() {
                @Override public int getAmount() { return 1; }
                @Override public String getType() { return "reward"; }
            }));
        }
        post(() -> {
            FullScreenContentCallback c = callback.get();
            if (c != null) c.onAdDismissedFullScreenContent();
        });
    }
}
