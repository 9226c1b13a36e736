/*
 * Handles one RewardedAd request among several racing on a shared pendingCount and isFinished
 * pair. The flow matches AdManagerInterstitialLoadCallback. Ads from the Crackle adapter count as
 * failures. Other ads are logged, wrapped in a CrackleAd with eCpm, queued, and hooked to
 * revenueCallback through paid events. The first ad to set isFinished is announced, and failures
 * stay silent until the count reaches zero with nothing loaded.
 */
package tech.jalvalor.ads

import app.adloader.MicrosConverter

import android.content.Context

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class RewardedAdLoadCallback2(
    private val pendingCount: AtomicInteger,
    private val isFinished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adapter: SSP,
    private val eCpm: Double,
    private val priority: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        // An ad served through the Crackle adapter itself counts as a failed request.
        if (ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // This branch neither logs nor queues the ad, and it only reports the internal error
            // when it is the last pending request.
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
        // Priority 0 or less falls back to 55, for example 0 becomes 55. Here the format is
        // AdFormat.R and the last argument is false.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            ad,
            priority.takeIf { it > 0 } ?: 55,
            placement,
            crackleAd,
            "",
            false
        )


        // The paid-event listener is attached after queueing, so revenue for this ad reaches
        // revenueCallback only when the SDK later fires a paid event.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            MicrosConverter.convert(adValue.valueMicros, 1000000, revenueCallback)
        }

        // Only the caller that flips isFinished from false to true can announce an ad. It passes
        // eCpm directly, and only while pendingCount is still above zero.
        if (isFinished.compareAndSet(false, true)) {
            if (pendingCount.get() > 0) {
                listener.onAdLoaded(eCpm)
            }
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // A failure after a sibling has loaded still decrements, but isFinished blocks the report
        // even at zero.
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
