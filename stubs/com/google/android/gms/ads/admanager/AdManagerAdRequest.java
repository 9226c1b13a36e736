// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;

/** The builder accepts the calls and drops the values. */
public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest() {}

    public static final class Builder {
        public Builder() {}

        public Builder addCustomTargeting(String key, String value) { return this; }

        public Builder setContentUrl(String contentUrl) { return this; }

        public Builder setRequestAgent(String requestAgent) { return this; }

        public Builder setPublisherProvidedId(String publisherProvidedId) { return this; }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) { return this; }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(); }
    }
}
