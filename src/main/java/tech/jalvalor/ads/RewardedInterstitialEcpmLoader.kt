/*
 * Handles one rewarded-interstitial load that shares pendingCount and notified with other loads. A
 * fill from the Crackle adapter, or a load error, decrements pendingCount, and the call reaching 0
 * reports a failure if no success set notified. Any other fill is logged, enqueued as AdFormat.R
 * with the final argument true and wired for paid events. The first success reports the eCpm read
 * from the CrackleAd it built.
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

class RewardedInterstitialEcpmLoader(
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
            // The skipped ad is never enqueued and never gets a paid-event listener.
            return
        }
        
        CrackleMediationManager.handleGamInteraction(context, ad.responseInfo.toString())
        
        val crackleAd = CrackleAd(eCpm, 0, 0)
        // The timeout falls back to 55 when it is 0 or negative; a timeout of 15 is passed
        // unchanged.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            ad,
            timeout.takeIf { it > 0 } ?: 55,
            adUnitId,
            crackleAd,
            "",
            true,
        )
        ad.setOnPaidEventListener {
            reportPaidEvent(revenueCallback, it)
        }
        // compareAndSet lets only one loader report success, and success never decrements the
        // shared count. Once failures have taken pendingCount to 0, onAdLoaded is skipped while
        // notified stays true.
        if (notified.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        // With 3 shared loads, failures take the count 3→2→1→0, and only the last one can report.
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
