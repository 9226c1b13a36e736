/*
 * Takes the result of one RewardedInterstitialAd load that runs in parallel with other requests
 * sharing pendingCount and isReported, and reports at most one outcome to listener. A real fill is
 * logged through handleGamInteraction, wrapped with eCpm in a CrackleAd and queued with
 * AdFormat.RI and isAddOnFormat set to false. Its paid events reach onPaidCallback through
 * MicrosConverter. Fills from the Crackle adapter and load errors only count pendingCount down,
 * and the last one to reach zero with nothing reported sends the failure.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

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
import tech.jalvalor.s3.ZZS20

class RewardedInterstitialFallbackCallback(
    val pendingCount: AtomicInteger,
    val isReported: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val context: Context,
    val adMobSsp: ZZS20,
    val eCpm: Double,
    val timeout: Int,
    val placement: String,
    val onPaidCallback: RevenueCallback,
) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // An ad filled through Crackle's own mediation adapter counts as a failed load
        if (ad.responseInfo.mediationAdapterClassName ==
                "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // When this was the last pending request and nothing was reported, listener gets the
            // message from getInternalErrorMsg on adMobSsp.
            if (pendingCount.decrementAndGet() == 0 && !isReported.get()) {
                listener.onAdFailedToLoad(adMobSsp.getInternalErrorMsg())
            }
        } else {
            ad.responseInfo.toString().let {
                CrackleMediationManager.handleGamInteraction(
                        context,
                        it
                )
            }
            // eCpm is wrapped with two zero fields so the queued entry carries the configured
            // price.
            val crackleAd = CrackleAd(
                    eCpm,
                    0,
                    0
            )
            CrackleMediationManager.enqueueAd(
                    context.applicationContext,
                    adMobSsp.name,
                    AdFormat.RI,
                    ad,
                    if (timeout <= 0) 55 else timeout,
                    placement,
                    crackleAd,
                    "",
                    isAddOnFormat = false
            )
            // The raw valueMicros is passed with 1000000 to MicrosConverter, which is handed
            // onPaidCallback.
            ad.setOnPaidEventListener {
                MicrosConverter.convert(it.valueMicros, 1000000, onPaidCallback)
            }
            // compareAndSet makes the first real fill the only one to report success; a fill
            // arriving when pendingCount is already 0 sets the flag without reporting.
            if (isReported.compareAndSet(false, true) && pendingCount.get() > 0) {
                listener.onAdLoaded(eCpm)
            }
        }
    }

    /**
     * Forwards any response info, then reports code and message only if this decrement reaches 0
     * while no fill was reported.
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
