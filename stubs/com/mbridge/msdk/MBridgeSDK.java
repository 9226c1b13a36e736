// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    public MBridgeSDK() {}

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /** Posts onInitSuccess on the main thread, or onInitFail while StandInControl.failInits is above 0 (counting it down). */
    public void init(Map<String, String> configuration, Context context, final SDKInitStatusListener listener) {
        if (listener == null) return;
        final boolean fail = StandInControl.failInits > 0;
        if (fail) StandInControl.failInits--;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (fail) listener.onInitFail("init failed (stand-in)");
                else listener.onInitSuccess();
            }
        });
    }

    public void setConsentStatus(Context context, int status) {}

    public void setConsentStatus(Context context) {}

    public void setDoNotTrackStatus(Context context, boolean doNotTrack) {}

    public void setCoppaStatus(Context context, boolean coppa) {}
}
