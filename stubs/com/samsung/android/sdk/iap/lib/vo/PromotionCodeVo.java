// Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib): only the members this project calls.
package com.samsung.android.sdk.iap.lib.vo;

/** A redeemed promotion code; the refusing stand-in store never makes one. */
public class PromotionCodeVo {
}
