/*
 * When invoked with an Int code, it records revenue through RevenueTracker and then queues the
 * splash handler and its companion object as an app-open ad for placementId.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import util.RevenueTracker
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.NullAdViewListener
import tech.jalvalor.s5.ZZS5

class RewardedShowAction(
    private val onComplete: (Double) -> Unit,
    private val revenue: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val obj: Any,
    private val placementId: String,
    private val ad: CrackleAd
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        // A non-Int argument throws ClassCastException before anything is tracked or queued.
        val code = param as Int
        // 1000.0 is passed as a fixed divisor-style argument alongside revenue to track.
        RevenueTracker.track(revenue, 1000.0, onComplete)
        // handler and obj travel together as a two-element list, and the format is always AO.
        NullAdViewListener.enqueueAd(context.applicationContext, adapter.name, AdFormat.AO, listOf(handler, obj), code, placementId, ad, "", false)
    }
}
