/*
 * Handles the Ad Manager result of one interstitial request. A real fill is logged through
 * handleGamInteraction and queued in CrackleMediationManager with its eCPM. It is also wired to
 * report paid revenue. Each failure, and each fill from the Crackle adapter, decrements
 * pendingLoads.
 */
package tech.jalvalor.ads

import android.content.Context

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The main unit of an interstitial load, one of several parallel loads sharing pendingLoads and
 * finished: the ad is cached as I, the first success wins, and failure is reported only after
 * every load has failed.
 */
internal class InterstitialAdLoadCallback(
    private val pendingLoads: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: SSP,
    private val eCpm: Double,
    private val adTimeout: Int,
    private val placementId: String,
    private val onPaidEvent: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // A fill served through Crackle's own mediation adapter counts as a failed load here
        if (ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // A fill from the Crackle adapter is not queued; it only counts down, like a failure.
            if (pendingLoads.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(CrackleAdErrors.internalError)
            }
            return
        }
        CrackleMediationManager.handleGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(eCpm, 0, 0)
        // An adTimeout of 0 or less falls back to 55; the ad is stored under the adapter's name
        // with format I.
        CrackleMediationManager.enqueueAd(
            context.applicationContext, adapter.name, AdFormat.I, ad,
            if (adTimeout > 0) adTimeout else 55,
            placementId,
            crackleAd,
            "",
            false
        )
        // valueMicros counts millionths, so 1_250_000 reaches onPaidEvent as 1.25.
        ad.setOnPaidEventListener { adValue ->
            onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
        }
        // compareAndSet lets only the first success report, and only while pendingLoads is above
        // zero.
        if (finished.compareAndSet(false, true) && pendingLoads.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // Only the decrement that reaches zero reports, and only when no load has succeeded.
        if (pendingLoads.decrementAndGet() == 0 && !finished.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
