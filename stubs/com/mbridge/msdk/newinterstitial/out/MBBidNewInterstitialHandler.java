// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.StandInControl;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

/**
 * loadFromBid posts onLoadCampaignSuccess + onResourceLoadSuccess (or onResourceLoadFail when
 * StandInControl.failLoad). showFromBid posts onAdShow, onVideoComplete, onAdClose(ids,
 * RewardInfo(true, "reward", "1")), or onShowFail when not ready.
 */
public class MBBidNewInterstitialHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final String unitId;
    private NewInterstitialListener listener;
    private String token = "";
    private boolean ready;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Muting is ignored in this stub, while the Mintegral SDK applies it to the video it plays.
     */
    public void playVideoMute(int mute) {}

    /**
     * Unlike the Mintegral SDK, no ad is fetched for the token: only StandInControl.failLoad
     * decides which callbacks come, and any token loads.
     */
    public void loadFromBid(final String bidToken) {
        final boolean fail = StandInControl.failLoad;
        main.post(new Runnable() {
            @Override public void run() {
                token = bidToken == null ? "" : bidToken;
                MBridgeIds ids = ids();
                if (fail) {
                    if (listener != null) listener.onResourceLoadFail(ids, "no fill (stand-in)");
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onLoadCampaignSuccess(ids);
                    listener.onResourceLoadSuccess(ids);
                }
            }
        });
    }

    public boolean isBidReady() {
        return ready;
    }

    public void showFromBid() {
        final boolean fail = !ready;
        ready = false;
        main.post(new Runnable() {
            @Override public void run() {
                if (listener == null) return;
                MBridgeIds ids = ids();
                if (fail) {
                    listener.onShowFail(ids, "show failed (stand-in)");
                    return;
                }
                listener.onAdShow(ids);
                listener.onVideoComplete(ids);
                listener.onAdClose(ids, new RewardInfo(true, "reward", "1"));
            }
        });
    }

    public void clearVideoCache() {
        ready = false;
    }

    private MBridgeIds ids() {
        return new MBridgeIds(placementId, unitId, token);
    }
}
