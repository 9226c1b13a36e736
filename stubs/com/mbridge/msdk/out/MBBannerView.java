// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.mbridge.msdk.StandInControl;

/**
 * A plain FrameLayout. loadFromBid posts onLoadSuccessed (or onLoadFailed when
 * StandInControl.failLoad); once loaded and attached to a window it posts onLogImpression once.
 */
public class MBBannerView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private BannerAdListener listener;
    private MBridgeIds ids = new MBridgeIds("", "");
    private boolean loaded;
    private boolean impressionLogged;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
    }

    /**
     * In this stub the interval is ignored; the Mintegral banner refreshes its ad every given
     * number of seconds.
     */
    public void setRefreshTime(int seconds) {}

    /**
     * The size is ignored here, while the Mintegral banner uses it for the ad's dimensions.
     */
    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(final String bidToken) {
        final boolean fail = StandInControl.failLoad;
        main.post(new Runnable() {
            @Override public void run() {
                if (released) return;
                ids = new MBridgeIds(ids.getPlacementId(), ids.getUnitId(), bidToken);
                if (fail) {
                    if (listener != null) listener.onLoadFailed(ids, "no fill (stand-in)");
                    return;
                }
                loaded = true;
                if (listener != null) listener.onLoadSuccessed(ids);
                if (isAttachedToWindow()) postImpression();
            }
        });
    }

    public void release() {
        released = true;
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) postImpression();
    }

    private void postImpression() {
        if (impressionLogged) return;
        impressionLogged = true;
        main.post(new Runnable() {
            @Override public void run() {
                if (!released && listener != null) listener.onLogImpression(ids);
            }
        });
    }
}
