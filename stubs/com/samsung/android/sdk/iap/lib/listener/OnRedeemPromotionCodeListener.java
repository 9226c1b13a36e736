// Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib): only the members this project calls.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PromotionCodeVo;

public interface OnRedeemPromotionCodeListener {
    void onRedeemPromotionCode(ErrorVo errorVo, PromotionCodeVo promotionCodeVo);
}
