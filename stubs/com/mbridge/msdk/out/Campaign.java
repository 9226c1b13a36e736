// Stand-in for the Mintegral SDK (com.mbridge.msdk): only the members this project calls; fetches nothing.
package com.mbridge.msdk.out;

import android.graphics.drawable.Drawable;

/** A native ad's assets, plain values built from the unit id; no video, no images. */
public class Campaign {
    private final String unitId;

    Campaign(String unitId) {
        this.unitId = unitId;
    }

    public String getAppName() { return "Ad " + unitId; }

    public String getAppDesc() { return "Description of ad " + unitId; }

    public String getAdCall() { return "Install"; }

    public double getRating() { return 5.0; }

    /** Empty: the project calls isNotEmpty() on it and Uri.parse(it). */
    public String getIconUrl() { return ""; }

    /** Empty: the project calls isNotEmpty() on it and Uri.parse(it). */
    public String getImageUrl() { return ""; }

    public Drawable getIconDrawable() { return null; }

    public Drawable getBigDrawable() { return null; }

    /** 0 means no video. */
    public int getVideoLength() { return 0; }
}
