/*
 * Maps MBridge splash show events to a CrackleNewAdListener plus a CrackleUserRewardListener, for
 * a splash shown with a reward inside its own activity. A successful show runs the show callback,
 * then reports display and impression. Dismissal grants a reward after the dismiss event; show
 * failure grants nothing and goes to the owner's error report. Both end paths empty the layout,
 * clear the app-open flag on ZZS12, destroy the splash handler and finish the activity.
 */
package tech.jalvalor.ads2


import android.app.Activity
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class RewardedSplashShowListener(
    private val showCallback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val layout: RelativeLayout,
    private val owner: ZZS12,
    private val splashHandler: Any,
    private val activity: Activity,
    private val rewardListener: CrackleUserRewardListener,
) : MBSplashShowListener {
    override fun onAdTick(
        ids: MBridgeIds?,
        millisUntilFinished: Long,
    ) = Unit

    override fun onDismiss(
        ids: MBridgeIds?,
        type: Int,
    ) {
        layout.removeAllViews()
        ZZS12.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
        // The reward is a newly built CrackleReward with default values, given on every dismissal
        // whatever the dismiss type.
        rewardListener.onUserRewarded(CrackleReward())
        (splashHandler as MBSplashHandler).onDestroy()
        activity.finish()
    }

    override fun onShowSuccessed(ids: MBridgeIds?) {
        showCallback.invoke()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onShowFailed(
        ids: MBridgeIds?,
        reason: String?,
    ) {
        layout.removeAllViews()
        ZZS12.isAppOpenAdCalled.set(false)
        listener.onAdFailedToShow(AdsError(0, reason.orEmpty()))
        // The report tag differs from the other splash listeners, so failures can be told apart by
        // where the splash was shown; a null reason appears as "null".
        owner.reportError("onShowFailAOInRwd?$reason")
        (splashHandler as MBSplashHandler).onDestroy()
        // The activity is finished last, after the handler has been destroyed.
        activity.finish()
    }

    override fun onAdClicked(ids: MBridgeIds?) = listener.onAdClicked()

    override fun onZoomOutPlayStart(ids: MBridgeIds?) = Unit

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) = Unit
}
