/*
 * Runs RedeemPromotionCode.runServiceProcess under Robolectric with a new IapHelper. It checks
 * that the listener receives error -1000 with the unknown-error message and no PromotionCodeVo.
 */
package com.samsung.android.sdk.iap.lib.service

import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnRedeemPromotionCodeListener
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.PromotionCodeVo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RedeemPromotionCodeTest {

    @Test
    fun refusedRedeemReachesTheListenerWithTheError() {
        var result: Pair<ErrorVo, PromotionCodeVo?>? = null
        val listener = OnRedeemPromotionCodeListener { errorVo, promotionCodeVo -> result = errorVo to promotionCodeVo }

        RedeemPromotionCode(IapHelper(), RuntimeEnvironment.getApplication(), listener, "SPRING2024").runServiceProcess()

        // result!! relies on the listener being called during runServiceProcess; a later call
        // would leave result null and fail here.
        val (errorVo, promotionCodeVo) = result!!
        assertEquals(-1000, errorVo.errorCode)
        assertEquals("An unknown error has occurred.", errorVo.errorString)
        assertNull(promotionCodeVo)
    }
}
