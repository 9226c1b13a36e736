// Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib): its resource ids; the strings are in src/main/res.
package com.samsung.android.sdk.iap.lib;

public final class R_2 {
    public static final class string {
        public static final int mids_sapps_pop_unknown_error_occurred = tech.jalvalor.core_sdk.R.string.mids_sapps_pop_unknown_error_occurred;
    }
}
