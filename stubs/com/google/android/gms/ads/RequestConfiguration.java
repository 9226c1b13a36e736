// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls; fetches nothing.
package com.google.android.gms.ads;

public final class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private final int tagForChildDirectedTreatment;

    private RequestConfiguration(int tagForChildDirectedTreatment) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    /** The configuration in place before anything is set (tag unspecified). */
    static RequestConfiguration initial() { return new RequestConfiguration(-1); }

    public int getTagForChildDirectedTreatment() { return tagForChildDirectedTreatment; }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment);
    }

    public static final class Builder {
        private int tagForChildDirectedTreatment = -1;

        public Builder() {}

        public Builder setTagForChildDirectedTreatment(int tag) {
            this.tagForChildDirectedTreatment = tag;
            return this;
        }

        public RequestConfiguration build() { return new RequestConfiguration(tagForChildDirectedTreatment); }
    }
}
