/*
 * Handles the load result of an Ad Manager interstitial request that shares adCounter and isLoaded
 * with other requests. A fill from the listed mediation adapter is treated as a failure. Any other
 * fill is reported to CrackleMediationManager, queued with its eCpm, and gets a paid-event hook
 * that passes revenue on to revenueCallback. Only the first successful load is announced to the
 * listener.
 */
package tech.jalvalor.ads

import callbacks.RevenueCallback

import app.adloader.MicrosConverter

import android.content.Context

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

internal class InterstitialLoadCallback(
    private val adCounter: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: ZZS23,
    private val eCpm: Double,
    private val adTimeout: Int,
    private val sspAdId: String,
    private val revenueCallback: RevenueCallback
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        // A fill served through Crackle's own mediation adapter counts as a failed load here
        if (interstitialAd.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // This path skips enqueueing and the paid hook, so that fill is never queued.
            // adapter.internalErrorMsg stands in for a Google error here.
            if (adCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                listener.onAdFailedToLoad(adapter.internalErrorMsg)
            }
            return
        }

        val responseInfoString = interstitialAd.responseInfo.toString()
        CrackleMediationManager.handleGamInteraction(context, responseInfoString)

        // The two zeros are fixed CrackleAd arguments; only eCpm comes from the request.
        val crackleAd = CrackleAd(eCpm, 0, 0)
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.RI,
            interstitialAd,
            adTimeout.takeIf { it > 0 } ?: 55,
            sspAdId,
            crackleAd,
            "",
            true
        )
        // Each paid event hands valueMicros, together with 1000000 and revenueCallback, to
        // MicrosConverter.
        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            MicrosConverter.convert(adValue.valueMicros, 1000000, revenueCallback)
        }
        // compareAndSet lets only one load announce itself, and a load does not decrement the
        // counter. Example: with the counter at 2, one failure leaves it at 1, so a later load is
        // announced. If all requests had already failed out to 0, that failure was reported and
        // the load stays silent.
        if (isLoaded.compareAndSet(false, true) && adCounter.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()?.let {
            CrackleMediationManager.handleGamInteraction(context, it)
        }
        // The same countdown as a failed fill: only the request that brings the counter to zero
        // with nothing loaded reports.
        if (adCounter.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
