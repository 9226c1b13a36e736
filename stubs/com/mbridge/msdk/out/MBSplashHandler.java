// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import com.mbridge.msdk.StandInControl;

/**
 * preLoadByToken posts onLoadSuccessed(ids, 1) (or onLoadFailed(ids, msg, 3) when
 * StandInControl.failLoad). show posts onShowSuccessed then onDismiss(ids, 2), or onShowFailed
 * when not ready. Nothing is drawn into the container.
 */
public class MBSplashHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private String token = "";
    private boolean ready;
    private boolean destroyed;

    public MBSplashHandler(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        this.loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        this.showListener = listener;
    }

    public void preLoadByToken(final String bidToken) {
        final boolean fail = StandInControl.failLoad;
        main.post(new Runnable() {
            @Override public void run() {
                if (destroyed) return;
                token = bidToken == null ? "" : bidToken;
                MBridgeIds ids = ids();
                if (fail) {
                    if (loadListener != null) loadListener.onLoadFailed(ids, "no fill (stand-in)", 3);
                    return;
                }
                ready = true;
                if (loadListener != null) loadListener.onLoadSuccessed(ids, 1);
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    /**
     * In this stub the bid token is ignored; Mintegral checks readiness of the ad loaded for that
     * token.
     */
    public boolean isReady(String bidToken) {
        return isReady();
    }

    public void show(ViewGroup container) {
        show(container, token);
    }

    public void show(ViewGroup container, String bidToken) {
        final boolean fail = !isReady();
        ready = false;
        main.post(new Runnable() {
            @Override public void run() {
                if (showListener == null) return;
                MBridgeIds ids = ids();
                if (fail) {
                    showListener.onShowFailed(ids, "show failed (stand-in)");
                    return;
                }
                showListener.onShowSuccessed(ids);
                showListener.onDismiss(ids, 2);
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
        ready = false;
    }

    private MBridgeIds ids() {
        return new MBridgeIds(placementId, unitId, token);
    }
}
