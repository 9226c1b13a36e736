/*
 * Takes the result of one RewardedAd load that shares pendingCount and isReported with parallel
 * requests, and makes sure listener hears at most one outcome. A real fill is logged through
 * handleGamInteraction, wrapped with eCpm in a CrackleAd and queued with AdFormat.R as a non Ad
 * Manager ad. Its paid events go to onPaidCallback via MicrosConverter. Crackle adapter fills and
 * errors only count down, and the callback that reaches zero with nothing reported sends the
 * failure.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class RewardedAdLoadCallback2(
    val pendingCount: AtomicInteger,
    val isReported: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val context: Context,
    val adMobSsp: ZZS20,
    val eCpm: Double,
    val timeout: Int,
    val placement: String,
    val onPaidCallback: RevenueCallback,
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedAd) {
        // An ad filled through Crackle's own mediation adapter counts as a failed load
        if (ad.responseInfo.mediationAdapterClassName ==
                "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // Treated like an error: pendingCount drops and the internal error message from
            // adMobSsp is sent only when this was the last pending request.
            if (pendingCount.decrementAndGet() == 0 && !isReported.get()) {
                listener.onAdFailedToLoad(adMobSsp.internalErrorMsg)
            }
        } else {
            ad.responseInfo.toString().let {
                CrackleMediationManager.handleGamInteraction(
                        context,
                        it
                )
            }
            // The CrackleAd carries the configured eCpm with zeros for its other two values; it is
            // queued with the ad so the manager can serve it later.
            val crackleAd = CrackleAd(
                    eCpm,
                    0,
                    0
            )
            CrackleMediationManager.enqueueAd(
                    context.applicationContext,
                    adMobSsp.name,
                    AdFormat.R,
                    ad,
                    if (timeout <= 0) 55 else timeout,
                    placement,
                    crackleAd,
                    "",
                    isAdManagerAd = false
            )
            // Each paid event passes its raw valueMicros and 1000000 to MicrosConverter, which is
            // given onPaidCallback.
            ad.setOnPaidEventListener {
                MicrosConverter.convert(it.valueMicros, 1000000, onPaidCallback)
            }
            // Only the first fill to flip isReported reports eCpm, and only while pendingCount is
            // above 0; pendingCount is left unchanged on success.
            if (isReported.compareAndSet(false, true) && pendingCount.get() > 0) {
                listener.onAdLoaded(eCpm)
            }
        }
    }

    /**
     * Passes on any response info, then decrements; e.g. 1 pending with nothing reported reaches 0
     * and reports this error's code and message.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            responseInfo.toString().let {
                CrackleMediationManager.handleGamInteraction(
                        context,
                        it
                )
            }
        }
        if (pendingCount.decrementAndGet() == 0 && !isReported.get()) {
            listener.onAdFailedToLoad(
                    AdsError(
                            adError.code,
                            adError.message
                    )
            )
        }
    }
}
