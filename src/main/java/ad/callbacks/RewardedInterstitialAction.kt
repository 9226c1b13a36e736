/*
 * Starts a new rewarded interstitial waterfall from the stored config, test flag, price and
 * priority.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/** Helper lambda — retries loading the rewarded interstitial ad. */
internal class RewardedInterstitialAction(val context: Context, val adConfig: AdUnitConfig, val isTest: Boolean, val price: Double, val priority: Int) : () -> Unit {
    /**
     * The third argument is the current time in milliseconds as a string, so it differs on each
     * run. The rest are fixed: false, a no-op callback, zeros, an empty InAppBid and
     * internalError.
     */
    override fun invoke() { CrackleRewardedInterstitialAd.loader.loadWaterfall(context, adConfig, System.currentTimeMillis().toString(), isTest, price, false, NoOpUnitAction, 0, 0, InAppBid(), false, CrackleAdErrors.internalError, priority) }
}
