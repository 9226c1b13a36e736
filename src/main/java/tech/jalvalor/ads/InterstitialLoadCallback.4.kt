/*
 * Handles the outcome of one Ad Manager interstitial request among several that share an
 * outstanding-load counter and a delivered flag. A loaded ad is logged with its response info and
 * queued in CrackleMediationManager under the RI format with a priority and placement. It is also
 * given a paid-event listener that hands micro values to RevenueCallback. The listener hears
 * onAdLoaded at most once for the whole group, from the first load that sets delivered. Failures
 * and responses from the SDK's own adapter each use up one counter slot, and only the last of
 * them, with nothing delivered, reports failure.
 */
package tech.jalvalor.ads

import android.content.Context
import callbacks.RevenueCallback
import app.adloader.MicrosConverter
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

/**
 * Load callback for Ad Manager interstitials: skips responses served through
 * CrackleMediationAdapter, otherwise registers the ad with [CrackleMediationManager] and reports
 * the first successful load to the listener.
 */
class InterstitialLoadCallback(
    private val adCount: AtomicInteger,
    private val delivered: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val manager: ZZS3,
    private val eCpm: Double,
    private val priority: Int,
    private val placement: String,
    private val revenueCallback: RevenueCallback
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        // A response served by the SDK's own adapter counts as a failed load.
        if (interstitialAd.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // Unlike a real failure, this path reports manager.internalErrorMsg instead of the SDK
            // error. It returns before the ad is logged or queued.
            if (adCount.decrementAndGet() == 0 && !delivered.get())
                listener.onAdFailedToLoad(manager.internalErrorMsg)
            return
        }

        CrackleMediationManager.handleGamInteraction(
            context,
            interstitialAd.responseInfo.toString()
        )

        // The same CrackleAd instance is queued below and later supplies the eCpm passed to
        // onAdLoaded.
        val crackleAd = CrackleAd(
            eCpm,
            0,
            0
        )

        // A priority of zero or below falls back to 55. For example, 0 or -3 queue at 55, while 10
        // stays 10.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            manager.name,
            AdFormat.RI,
            interstitialAd,
            if (priority <= 0) 55 else priority,
            placement,
            crackleAd,
            "",
            true
        )

        // Every paid event of this ad goes through reportPaidEvent to the revenueCallback captured
        // at construction.
        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            reportPaidEvent(revenueCallback, adValue)
        }

        // compareAndSet lets only the first successful load flip delivered, so later successes are
        // queued silently. The adCount check skips the report when the shared counter is already
        // zero or below.
        if (delivered.compareAndSet(false, true) && adCount.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }

        // For example, with adCount 3 and no delivery, failures leave 2, then 1, and the third
        // reports the error.
        if (adCount.decrementAndGet() == 0 && !delivered.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    companion object {
        /** Passes the paid event's micro value to [RevenueCallback]. */
        @JvmStatic
        fun reportPaidEvent(callback: RevenueCallback, adValue: AdValue) {
            // AdValue expresses value in micros of the currency unit, and 1_000_000 micros make
            // one unit. How the pair is combined is left to MicrosConverter.
            MicrosConverter.convert(adValue.valueMicros, 1_000_000, callback)
        }
    }
}
