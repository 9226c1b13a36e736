// Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib): only the members this project calls.
package com.samsung.android.sdk.iap.lib.helper;

import com.samsung.android.sdk.iap.lib.service.BaseService;

/** A store that refuses: no request is taken, so nothing is paid or redeemed. */
public class IapHelper {
    public boolean safeRedeemPromotionCode(BaseService service, String promoCode, boolean showErrorDialog) {
        return false;
    }
}
