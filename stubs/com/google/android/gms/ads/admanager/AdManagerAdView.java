// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    public AdManagerAdView(Context context) {
        super(context);
    }

    /** The first size becomes the view's ad size. */
    public void setAdSizes(AdSize... adSizes) {
        if (adSizes != null && adSizes.length > 0) {
            setAdSize(adSizes[0]);
        }
    }
}
