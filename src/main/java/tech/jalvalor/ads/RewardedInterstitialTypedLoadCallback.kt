/*
 * Handles the outcome of one rewarded interstitial load among parallel loads that share the
 * pendingLoads counter and the finished flag. A genuine fill is logged, queued under AdFormat.RI,
 * and given a paid-event hook before the listener is told. Only the first fill to flip finished
 * notifies the listener. A miss or a fill from Crackle's own adapter just decrements the counter,
 * and the miss that reaches zero with nothing finished is the only one reported.
 */
package tech.jalvalor.ads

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
import tech.jalvalor.s3.ZZS3

internal class RewardedInterstitialTypedLoadCallback(
    private val pendingLoads: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManagerSsp: ZZS3,
    private val eCpm: Double,
    private val adTimeout: Int,
    private val placementId: String,
    private val onPaidEvent: (Double) -> Unit
) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        val adapterName = "tech.jalvalor.customadapter.CrackleMediationAdapter"
        // A fill served through Crackle's own mediation adapter counts as a failed load here
        if (ad.responseInfo.mediationAdapterClassName == adapterName) {
            // finished is left false here, so any other outstanding load may still report success.
            if (pendingLoads.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
            }
            return
        }
        CrackleMediationManager.handleGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(eCpm, 0, 0)
        // Queued before notification so the manager holds the ad by the time onAdLoaded fires. A
        // non-positive adTimeout is replaced by 55.
        CrackleMediationManager.enqueueAd(
            context.applicationContext, adManagerSsp.name, AdFormat.RI, ad,
            if (adTimeout > 0) adTimeout else 55,
            placementId,
            crackleAd,
            "",
            false
        )
        ad.setOnPaidEventListener { adValue ->
            // Revenue is reported in micros
            onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
        }
        // Success does not touch the counter. Example: three loads, one fails (3→2), then one
        // fills; finished becomes true and 2 > 0, so the eCpm passed in is reported once.
        if (finished.compareAndSet(false, true) && pendingLoads.get() > 0) {
            listener.onAdLoaded(eCpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // Any failure after a success, even the one reaching zero, is ignored because finished is
        // already true.
        if (pendingLoads.decrementAndGet() == 0 && !finished.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
