/*
 * Forwards MBridge splash show events to the Crackle listener and cleans up when the ad closes or
 * fails. Either ending empties the container, clears ZZS5.isAppOpenAdCalled so a new app-open show
 * is allowed, destroys the handler and finishes the activity. A reward is granted only on
 * dismissal.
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
import tech.jalvalor.s5.ZZS5

class SplashShowCallback(
    private val onShown: () -> Unit,
    private val adListener: CrackleNewAdListener,
    private val container: RelativeLayout,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val activity: Activity,
    private val rewardListener: CrackleUserRewardListener
) : MBSplashShowListener {
    override fun onShowSuccessed(mBridgeIds: MBridgeIds) {
        // onShown runs before the listener hears of the display, and the displayed and impression
        // events always arrive together.
        onShown()
        adListener.onAdDisplayed()
        adListener.onAdImpression()
    }

    override fun onShowFailed(mBridgeIds: MBridgeIds, str: String?) {
        container.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        // A null reason reaches the listener as an empty message with code 0.
        adListener.onAdFailedToShow(AdsError(0, str.orEmpty()))
        // The null check is skipped here, so a null reason is reported as onShowFailAOInRwd?null.
        val errorMessage = "onShowFailAOInRwd?$str"
        adapter.reportError(errorMessage)
        handler.onDestroy()
        activity.finish()
    }

    override fun onAdClicked(mBridgeIds: MBridgeIds) {
        adListener.onAdClicked()
    }

    override fun onAdTick(mBridgeIds: MBridgeIds, j: Long) {

    }

    override fun onDismiss(p0: MBridgeIds, p1: Int) {
        container.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        adListener.onAdDismissed()
        // Each dismissal grants a default CrackleReward regardless of the close reason p1.
        rewardListener.onUserRewarded(CrackleReward())
        handler.onDestroy()
        activity.finish()
    }

    override fun onZoomOutPlayStart(p0: MBridgeIds?) {
    }

    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {
    }
}
