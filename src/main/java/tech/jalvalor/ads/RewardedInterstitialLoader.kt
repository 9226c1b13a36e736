/*
 * Handles one rewarded-interstitial load that shares pendingCount and notified with parallel
 * loads. A fill from the Crackle adapter, or a load error, decrements pendingCount, and the call
 * reaching 0 reports a failure unless a success set notified. Any other fill is logged, enqueued
 * as AdFormat.RI with the final argument false and wired for paid events. The first success then
 * reports the constructor's eCpm.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s3.ZZS23
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class RewardedInterstitialLoader(
    private val pendingCount: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: ZZS23,
    private val eCpm: Double,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: RevenueCallback,
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // A fill served by the Crackle mediation adapter itself counts as no fill
        val isCrackleWinnerEarly =
            ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        if (isCrackleWinnerEarly) {
            if (pendingCount.decrementAndGet() == 0 && !notified.get()) {
                listener.onAdFailedToLoad(CrackleAdErrors.internalError)
            }
            // Returning here skips enqueueing and the paid-event listener.
            return
        }
        
        CrackleMediationManager.handleGamInteraction(context, ad.responseInfo.toString())
        
        val crackleAd = CrackleAd(eCpm, 0, 0)
        // The timeout falls back to 55 when it is 0 or negative; a timeout of 40 passes as 40.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.RI,
            ad,
            timeout.takeIf { it > 0 } ?: 55,
            adUnitId,
            crackleAd,
            "",
            false,
        )
        ad.setOnPaidEventListener {
            reportPaidEvent(revenueCallback, it)
        }
        // Only the first success sets notified and reports it, without decrementing pendingCount.
        // If failures have already taken the count to 0, the report is skipped.
        if (notified.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        if (pendingCount.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    companion object {
        private fun reportPaidEvent(
            callback: RevenueCallback,
            adValue: AdValue,
        ) {
            // The paid amount arrives in micros and is handed to MicrosConverter with 1000000 and
            // the revenue callback.
            MicrosConverter.convert(adValue.valueMicros, 1000000, callback)
        }
    }
}
