// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.StandInControl;

/**
 * loadFromBid posts onLoadSuccess + onVideoLoadSuccess (or onVideoLoadFail when
 * StandInControl.failLoad). showFromBid posts onAdShow, onVideoComplete, onAdClose(ids,
 * RewardInfo(true, "reward", "1")), or onShowFail when not ready.
 */
public class MBBidRewardVideoHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final String unitId;
    private RewardVideoListener listener;
    private String token = "";
    private boolean ready;

    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub the mute setting is ignored; in Mintegral it sets whether the video plays
     * muted.
     */
    public void playVideoMute(int mute) {}

    public void loadFromBid(final String bidToken) {
        final boolean fail = StandInControl.failLoad;
        main.post(new Runnable() {
            @Override public void run() {
                token = bidToken == null ? "" : bidToken;
                MBridgeIds ids = ids();
                if (fail) {
                    if (listener != null) listener.onVideoLoadFail(ids, "no fill (stand-in)");
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onLoadSuccess(ids);
                    listener.onVideoLoadSuccess(ids);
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
