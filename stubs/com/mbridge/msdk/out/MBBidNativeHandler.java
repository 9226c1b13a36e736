// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.mbridge.msdk.StandInControl;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * bidLoad posts onAdLoaded(one Campaign, 0) (or onAdLoadError when StandInControl.failLoad);
 * the first registerView after a load posts onLoggingImpression.
 */
public class MBBidNativeHandler {
    private static final String PLACEMENT_ID = "placement_id";
    private static final String UNIT_ID = "unit_id";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private NativeListener.NativeAdListener listener;
    private boolean loaded;
    private boolean impressionLogged;
    private boolean released;

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PLACEMENT_ID, placementId);
        properties.put(UNIT_ID, unitId);
        return properties;
    }

    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        Object unit = properties == null ? null : properties.get(UNIT_ID);
        this.unitId = unit == null ? "" : String.valueOf(unit);
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void bidLoad(String bidToken) {
        final boolean fail = StandInControl.failLoad;
        main.post(new Runnable() {
            @Override public void run() {
                if (released || listener == null) return;
                if (fail) {
                    listener.onAdLoadError("no fill (stand-in)");
                    return;
                }
                loaded = true;
                List<Campaign> campaigns = Collections.singletonList(new Campaign(unitId));
                listener.onAdLoaded(campaigns, 0);
            }
        });
    }

    /**
     * In this stub the view and campaign are ignored, so no clicks are tracked; Mintegral attaches
     * its click handling to the registered view.
     */
    public void registerView(View view, Campaign campaign) {
        logImpression();
    }

    /**
     * Likewise, the clickable views are ignored here.
     */
    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
        logImpression();
    }

    public void bidRelease() {
        released = true;
        loaded = false;
    }

    private void logImpression() {
        if (!loaded || impressionLogged) return;
        impressionLogged = true;
        main.post(new Runnable() {
            @Override public void run() {
                if (!released && listener != null) listener.onLoggingImpression(1);
            }
        });
    }
}
