// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.List;

/** A request carries nothing the stand-in uses; the builder accepts the calls and drops the values. */
public class AdRequest {
    protected AdRequest() {}

    public static class Builder {
        public Builder() {}

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) { return this; }

        public Builder setAdString(String adString) { return this; }

        public Builder setRequestAgent(String requestAgent) { return this; }

        public Builder setContentUrl(String contentUrl) { return this; }

        public Builder setNeighboringContentUrls(List<String> neighboringContentUrls) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
