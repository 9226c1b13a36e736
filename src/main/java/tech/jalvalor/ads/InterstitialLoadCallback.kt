/*
 * Receives the result of one of several parallel interstitial requests that share a counter and a
 * done flag. A fill is enqueued with the mediation manager and gets paid-event reporting. The
 * first fill wins the flag and tells the listener. Fills through Crackle's own adapter are
 * skipped, and failures count down. Only when the last outstanding request ends with nothing
 * loaded is one failure reported.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class InterstitialLoadCallback(
    private val loadCounter: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: SSP,
    private val cpm: Double,
    private val requestedPriority: Int,
    private val placement: String,
    private val revenueCallback: RevenueCallback,

    ) : AdManagerInterstitialAdLoadCallback() {
    companion object {
        @JvmStatic
        fun reportPaidValue(callback: RevenueCallback, adValue: AdValue) {
            // The micro-unit value and a divisor of 1_000_000 go to MicrosConverter, which
            // delivers the result to the callback.
            MicrosConverter.convert(
                adValue.valueMicros,
                1_000_000,
                callback
            )
        }
    }
    override fun onAdLoaded(interstitial: AdManagerInterstitialAd) {

        // An ad filled through Crackle's own mediation adapter is not accepted here
        if (interstitial.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // A rejected fill still uses up its request slot. With the counter at 1, the decrement
            // gives 0, and if no sibling has finished, the load fails as an internal error.
            val remaining = loadCounter.decrementAndGet()
            if (remaining == 0 && !finished.get()) {
                listener.onAdFailedToLoad(CrackleAdErrors.internalError)
            }
            return
        }

        CrackleMediationManager.handleGamInteraction(
            context,
            interstitial.responseInfo.toString())
        // The bid cpm becomes the ad's eCpm. The zero arguments are passed as they stand.
        val ad = CrackleAd(cpm, 0, 0)

        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.getName(),
            AdFormat.RI,
            interstitial,
            if (requestedPriority > 0) requestedPriority else 55,
            placement,
            ad,
            "",
            true,
        )
        interstitial.onPaidEventListener =
            OnPaidEventListener { adValue -> reportPaidValue(revenueCallback, adValue); }

        // Only the first successful request flips finished and notifies the listener. Later fills
        // are still enqueued but report nothing. Success does not decrement the counter.
        if (finished.compareAndSet(false, true) && loadCounter.get() > 0) {
            listener.onAdLoaded(ad.eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { info ->
            CrackleMediationManager.handleGamInteraction(context, info.toString())
        }

        // Each failure uses up one slot. A failure is reported only by the last request, and only
        // if no sibling has loaded.
        val remaining = loadCounter.decrementAndGet()
        if (remaining == 0 && !finished.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }
}
