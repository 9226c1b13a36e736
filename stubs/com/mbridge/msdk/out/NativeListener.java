// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

import java.util.List;

public interface NativeListener {
    /** Unannotated lists (platform types) so List<Campaign>?, MutableList<Campaign>? and List<Campaign?>? overrides all fit. */
    interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);

        void onAdFramesLoaded(List<Frame> frames);

        void onLoggingImpression(int adSourceType);
    }
}
