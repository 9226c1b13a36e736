// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

/** The builder accepts the calls and drops the values. */
public final class NativeAdOptions {
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;

    private NativeAdOptions() {}

    public static final class Builder {
        public Builder() {}

        public Builder setVideoOptions(VideoOptions videoOptions) { return this; }

        public Builder setAdChoicesPlacement(int placement) { return this; }

        public Builder setRequestMultipleImages(boolean requestMultipleImages) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
