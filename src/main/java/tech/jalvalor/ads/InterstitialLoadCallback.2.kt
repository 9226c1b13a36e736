/*
 * Handles the load result of one Ad Manager interstitial among several parallel requests that
 * share a pending-request countdown and a sent flag. A fill served by Crackle's own mediation
 * adapter counts like a failure. Any other fill is queued in CrackleMediationManager, wired for
 * paid-event revenue and then reported. Only the first winning fill reports, and a failure reports
 * only when it is the last request outstanding with nothing sent.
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

class InterstitialLoadCallback(
    val remainingRequests: AtomicInteger,
    val callbackSent: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val context: Context,
    val adMobSsp: ZZS20,
    val eCpm: Double,
    val priority: Int,
    val placementId: String,
    val revenueCallback: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // A fill served through Crackle's own mediation adapter is treated as no fill
        val isCrackleFill = ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        if (isCrackleFill) {
            // Treating this fill as a failure spends one pending request, so the listener gets the
            // SSP's internal error only if this was the last request and no other request has
            // reported success.
            val remaining = remainingRequests.decrementAndGet()
            if (remaining == 0 && !callbackSent.get()) {
                listener.onAdFailedToLoad(adMobSsp.internalErrorMsg)
            }
        } else {
            // The response details are handed to CrackleMediationManager before the ad is queued,
            // matching what onAdFailedToLoad does with a failure's response info.
            CrackleMediationManager.handleGamInteraction(context, ad.responseInfo.toString())
            val model = CrackleAd(
                eCpm, 0, 0
            )
            // The ad is queued before the listener is told, so it is already available when
            // onAdLoaded fires. A priority of 0 or below is replaced by 55: for example, 0 or -3
            // queues at 55, while 7 stays 7.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adMobSsp.name,
                AdFormat.RI,
                ad,
                if (priority <= 0) 55 else priority,
                placementId,
                model, "", true
            )

            // Each paid event passes its value in micros, together with the factor 1000000, to
            // MicrosConverter, which receives revenueCallback as its target.
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                MicrosConverter.convert(adValue.valueMicros, 1000000, revenueCallback)
            }
            // compareAndSet lets only the first successful request in the group claim the flag;
            // later fills are still queued but do not report again.
            val sent = callbackSent.compareAndSet(false, true)
            // A success does not decrement the countdown, so the count stays above zero unless
            // something else has drained it; the flag is set whether or not onAdLoaded is sent.
            if (sent && remainingRequests.get() > 0) {
                listener.onAdLoaded(model.eCpm)
            }
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        val remaining = remainingRequests.decrementAndGet()
        // Example: if 2 requests remain and this one fails, the count becomes 1 and nothing is
        // reported; the second failure takes it to 0 and reports its own error.
        if (remaining == 0 && !callbackSent.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
