// Stand-in for the AppLovin MAX SDK (com.applovin): only the members this project's adapters call or override; fetches nothing.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;

import java.util.List;

/**
 * A native ad an adapter builds and hands to the host. The getters are what the host reads to
 * render it; the builder takes every asset, the ad keeps those that are read.
 */
public class MaxNativeAd {
    private final String title;
    private final String body;
    private final String callToAction;
    private final View mediaView;

    public MaxNativeAd(Builder builder) {
        this.title = builder.title;
        this.body = builder.body;
        this.callToAction = builder.callToAction;
        this.mediaView = builder.mediaView;
    }

    /**
     * Called by the host once the ad is bound to a view. Returns false: the base class wires
     * nothing itself; adapters override this to register clicks.
     */
    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
        return false;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public View getMediaView() {
        return mediaView;
    }

    public static class Builder {
        private String title;
        private String body;
        private String callToAction;
        private View mediaView;

        public Builder setAdFormat(MaxAdFormat format) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAdvertiser(String advertiser) {
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setCallToAction(String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        public Builder setIcon(MaxNativeAdImage icon) {
            return this;
        }

        public Builder setMediaView(View mediaView) {
            this.mediaView = mediaView;
            return this;
        }

        public Builder setOptionsView(View optionsView) {
            return this;
        }

        public Builder setMainImage(MaxNativeAdImage mainImage) {
            return this;
        }

        public Builder setStarRating(Double starRating) {
            return this;
        }
    }

    /** An image asset given either as a drawable or as a URI. */
    public static class MaxNativeAdImage {
        public MaxNativeAdImage(Drawable drawable) {
        }

        public MaxNativeAdImage(Uri uri) {
        }
    }
}
