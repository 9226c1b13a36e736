/*
 * Handles one RewardedInterstitialAd request among several sharing pendingCount and isFinished, as
 * RewardedInterstitialLoadCallback does. It differs in the format and last argument given to
 * enqueueAd. Crackle-adapter fills count as failures. Other ads are logged, wrapped with eCpm,
 * queued, and hooked to revenueCallback. Only the first ad to set isFinished is announced, and a
 * failure reports only when it brings the count to zero with nothing loaded.
 */
package tech.jalvalor.ads

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class RewardedInterstitialPlainLoadCallback(
    private val pendingCount: AtomicInteger,
    private val isFinished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: SSP,
    private val eCpm: Double,
    private val priority: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // An ad served through the Crackle adapter itself counts as a failed request.
        if (ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // The ad is dropped here without logging, and the internal error surfaces only if this
            // was the last pending request.
            if (pendingCount.decrementAndGet() == 0) {
                if (!isFinished.get()) {
                    listener.onAdFailedToLoad(CrackleAdErrors.internalError)
                }
            }
            return
        }
        CrackleMediationManager.handleGamInteraction(
            context, ad.responseInfo.toString()
        )
        val crackleAd = CrackleAd(
            eCpm,
            0,
            0
        )
        // This class queues under AdFormat.RI with false as the last argument, and falls back to
        // priority 55 when priority is 0 or below.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.RI,
            ad,
            priority.takeIf { it > 0 } ?: 55,
            placement,
            crackleAd,
            "",
            false
        )
        // Paid events on this ad convert valueMicros through MicrosConverter and pass the result
        // on to revenueCallback.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            MicrosConverter.convert(adValue.valueMicros, 1000000, revenueCallback)
        }
        // eCpm is announced only by the ad that flips isFinished, and only while pendingCount is
        // above zero.
        if (isFinished.compareAndSet(false, true)) {
            if (pendingCount.get() > 0) listener.onAdLoaded(eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // One sibling loading first sets isFinished, which silences this report even when the
        // count reaches zero.
        if (pendingCount.decrementAndGet() == 0) {
            if (!isFinished.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code, adError.message
                    )
                )
            }
        }
    }
}
