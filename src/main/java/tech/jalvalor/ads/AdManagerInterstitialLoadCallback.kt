/*
 * Handles the result of one Ad Manager interstitial request among several that share pendingCount
 * and isFinished. A usable ad is logged, wrapped in a CrackleAd carrying eCpm, and queued with
 * CrackleMediationManager. It then reports paid revenue through revenueCallback. Only the first ad
 * to flip isFinished is announced to the listener; later ads are still queued. Failures and
 * Crackle-adapter fills both count down pendingCount, and only the one reaching zero with nothing
 * loaded reports.
 */
package tech.jalvalor.ads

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
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class AdManagerInterstitialLoadCallback(
    private val pendingCount: AtomicInteger,
    private val isFinished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: SSP,
    private val eCpm: Double,
    private val priority: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        // An ad served through the Crackle adapter itself counts as a failed request.
        if (interstitialAd.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            if (pendingCount.decrementAndGet() == 0) {
                if (!isFinished.get()) {
                    listener.onAdFailedToLoad(CrackleAdErrors.internalError)
                }
            }
            // Returning here skips logging and enqueueing, so this ad object is dropped.
            return
        }
        CrackleMediationManager.handleGamInteraction(
            context, interstitialAd.responseInfo.toString()
        )
        val crackleAd = CrackleAd(
            eCpm,
            0,
            0
        )
        // A priority of 0 or below becomes 55: priority -3 queues at 55, while 70 stays 70. This
        // class passes AdFormat.R and true as the last argument.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            interstitialAd,
            priority.takeIf { it > 0 } ?: 55,
            placement,
            crackleAd,
            "",
            true
        )


        // Revenue flows only when the SDK fires a paid event on the ad that was passed to
        // enqueueAd. The resulting value is handed to revenueCallback by MicrosConverter.
        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            MicrosConverter.convert(adValue.valueMicros, 1000000, revenueCallback)
        }

        // compareAndSet lets exactly one loaded ad through. A success leaves pendingCount
        // unchanged, and onAdLoaded fires only while that count is above zero. The value reported
        // is read back from crackleAd.
        if (isFinished.compareAndSet(false, true)) {
            if (pendingCount.get() > 0) {
                listener.onAdLoaded(crackleAd.eCpm)
            }
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // Example: with two requests and none loaded, the first failure takes the count to 1
        // silently, and the second takes it to 0 and reports.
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
