/*
 * Handles one RewardedInterstitialAd request among several sharing pendingCount and isFinished. A
 * fill from the Crackle adapter is treated as a failed request. Any other ad is logged, wrapped in
 * a CrackleAd with eCpm, queued with CrackleMediationManager, and wired so paid events feed
 * revenueCallback. The first ad to claim isFinished triggers onAdLoaded. A failure reports only
 * when it takes the count to zero before any ad loaded.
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

class RewardedInterstitialLoadCallback(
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
            // Counting this fill as a failure keeps pendingCount consistent, so a load where every
            // request ends here still reports an error.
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
        // This class queues the ad under AdFormat.R with true as the last argument. Priority -1 or
        // 0 is replaced by 55.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            ad,
            priority.takeIf { it > 0 } ?: 55,
            placement,
            crackleAd,
            "",
            true
        )


        // Revenue for this ad is forwarded only once the SDK fires a paid event on it.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            MicrosConverter.convert(adValue.valueMicros, 1000000, revenueCallback)
        }

        // Later ads that lose this compareAndSet remain queued but are not announced. The value
        // announced is read back from crackleAd.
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
        // With three requests and none loaded, the count goes 2, 1, 0, and only the failure
        // reaching 0 calls the listener.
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
