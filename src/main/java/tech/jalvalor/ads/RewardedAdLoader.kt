/*
 * Handles the outcome of one rewarded ad load that races other loads through a shared pendingCount
 * and notified. A fill from the Crackle adapter, or a load error, decrements pendingCount, and
 * reaching 0 with no claimed success reports a failure. Any other fill is logged, enqueued with
 * the final argument false and given a paid-event listener. The first fill to set notified then
 * reports the constructor's eCpm.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.AdValue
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
import tech.jalvalor.s3.ZZS23
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class RewardedAdLoader(
    private val pendingCount: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: ZZS23,
    private val eCpm: Double,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: RevenueCallback,
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        // A fill served by the Crackle mediation adapter itself counts as no fill
        val isCrackleWinnerEarly =
            ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        if (isCrackleWinnerEarly) {
            if (pendingCount.decrementAndGet() == 0 && !notified.get()) {
                listener.onAdFailedToLoad(CrackleAdErrors.internalError)
            }
            // Returning here leaves the ad unqueued and with no paid-event listener.
            return
        }
        
        CrackleMediationManager.handleGamInteraction(context, ad.responseInfo.toString())
        
        val crackleAd = CrackleAd(eCpm, 0, 0)
        // A non-positive timeout is replaced by 55, so 0 becomes 55 while 20 stays 20.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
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
        // Only the first success can flip notified, and a success does not decrement pendingCount.
        // If the count is already 0, nothing is reported even though notified is set.
        if (notified.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // responseInfo is nullable on failures; when it is null, nothing is logged.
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
            MicrosConverter.convert(adValue.valueMicros, 1000000, callback)
        }
    }
}
