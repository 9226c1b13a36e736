/*
 * Handles the outcome of one Ad Manager interstitial load that runs alongside other loads sharing
 * the same pendingCount and notified objects. On a usable fill, onAdLoaded logs the response,
 * enqueues the ad with CrackleMediationManager, attaches a paid-event listener and, if it is the
 * first success, reports onAdLoaded. Each failure, including a fill from the Crackle adapter,
 * decrements pendingCount. The failure that brings the count to 0 reports an error only if no
 * success was claimed.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s3.ZZS23
import tech.jalvalor.core_sdk.core.CrackleAdErrors

/**
 * pendingCount holds the number of shared loads that have not failed yet; with 2 loads, two
 * failures take it 2→1→0 and only the second reports a failure.
 */
class AdManagerInterstitialAdLoader(
    private val pendingCount: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: ZZS23,
    private val eCpm: Double,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: RevenueCallback,
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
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
        // A non-positive timeout falls back to 55: 0 or -5 are passed as 55, while 30 is passed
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
        // compareAndSet lets only the first successful loader report, and a success never
        // decrements pendingCount. If failures have already taken the count to 0, no load is
        // reported, though notified stays set.
        if (notified.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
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
            // valueMicros is the paid amount in micros; it goes to MicrosConverter together with
            // 1000000 and the revenue callback.
            MicrosConverter.convert(adValue.valueMicros, 1000000, callback)
        }
    }
}
