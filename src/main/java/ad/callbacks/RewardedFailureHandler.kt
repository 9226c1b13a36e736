/*
 * Turns a rewarded ad load error into a call for the next SSP in the rewarded loader, carrying the
 * whole request along.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/** Callback after a rewarded ad fails — passes the error on to the rewarded ad loader. */
internal class RewardedFailureHandler(val context: Context, val adConfig: AdUnitConfig, val placementId: String, val isTest: Boolean, val price: Double, val autoShow: Boolean, val callback: () -> Unit, val priority: Int, val retryCount: Int, val adResponse: InAppBid, val timeoutMs: Int) : (AdsError) -> Unit {
    /**
     * Unlike the ad view failure handler, this one passes the error on, with a true flag placed
     * just before it.
     */
    override fun invoke(p0: AdsError) { CrackleRewardedAd.loader.loadNextSsp(context, adConfig, placementId, isTest, price, autoShow, callback, priority, retryCount, adResponse, true, p0, timeoutMs) }
}
