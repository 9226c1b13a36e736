/*
 * Redeems one promotion code through the helper and reports the outcome to a listener.
 * runServiceProcess asks the helper to redeem the stored code, and the result object comes in
 * through setPromotionCodeVo. If there is no helper or the helper refuses, error -1000 with a
 * localized message is set and onEndProcess is called. onReleaseProcess passes the error and
 * result to the listener.
 */
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.R_2;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnRedeemPromotionCodeListener;
import com.samsung.android.sdk.iap.lib.vo.PromotionCodeVo;

public class RedeemPromotionCode extends BaseService {

    private static final String TAG = RedeemPromotionCode.class.getSimpleName();

    private OnRedeemPromotionCodeListener listener = null;
    private PromotionCodeVo promotionCodeVo = null;
    private String promoCode = null;

    public RedeemPromotionCode(IapHelper iapHelper, Context context, OnRedeemPromotionCodeListener listener, String promoCode) {
        super(iapHelper, context);
        this.listener = listener;
        this.promoCode = promoCode;
    }

    @Override
    void onReleaseProcess() {
        Log.i(TAG, "RedeemPromotionCode.onReleaseProcess");
        try {
            if (null != listener) {
                // promotionCodeVo is still null here unless setPromotionCodeVo was called first.
                listener.onRedeemPromotionCode(mErrorVo, promotionCodeVo);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void runServiceProcess() {
        Log.i(TAG, "runServiceProcess");
        // A null helper short-circuits the check, so redemption is never attempted and the error
        // path runs.
        if (null == mIapHelper || !mIapHelper.safeRedeemPromotionCode(this, promoCode, false)) {
            mErrorVo.setError(-1000,
                    mContext.getString(R_2.string.mids_sapps_pop_unknown_error_occurred));
            onEndProcess();
        }
    }

    public void setPromotionCodeVo(PromotionCodeVo vo) {
        promotionCodeVo = vo;
    }
}
