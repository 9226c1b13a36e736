// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInSupport;
import java.util.Collections;
import java.util.List;

/**
 * A plain native ad whose text assets come from the ad unit id: headline "Ad &lt;unitId&gt;", body
 * "Stand-in ad for &lt;unitId&gt;", call to action "Open", advertiser "Stand-in advertiser"; no
 * store, price, star rating or AdChoices info. The icon and the single image have neither a
 * drawable nor a uri. Media content: aspect ratio 1.91, no video, no main image.
 */
public class NativeAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = StandInSupport.newResponseInfo();
    private final Image icon = new PlainImage();
    private final List<Image> images = Collections.singletonList(new PlainImage());
    private final MediaContent mediaContent = new MediaContent() {
        @Override public float getAspectRatio() { return 1.91f; }
        @Override public boolean hasVideoContent() { return false; }
        @Override public Drawable getMainImage() { return null; }
    };
    private OnPaidEventListener onPaidEventListener;

    public NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getHeadline() { return "Ad " + adUnitId; }

    public String getBody() { return "Stand-in ad for " + adUnitId; }

    public String getCallToAction() { return "Open"; }

    public String getAdvertiser() { return "Stand-in advertiser"; }

    public String getStore() { return null; }

    public String getPrice() { return null; }

    public Double getStarRating() { return null; }

    public Image getIcon() { return icon; }

    public List<Image> getImages() { return images; }

    public MediaContent getMediaContent() { return mediaContent; }

    public AdChoicesInfo getAdChoicesInfo() { return null; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public void destroy() {}

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    /** Never handed out by the stand-in (getAdChoicesInfo is null). */
    public abstract static class AdChoicesInfo {
    }

    private static final class PlainImage extends Image {
        @Override public Drawable getDrawable() { return null; }
        @Override public Uri getUri() { return null; }
    }
}
