/*
 * Relays MBridge splash show events to the Crackle ad listener and tears down the presentation
 * when the ad ends. Both the failure path and the dismiss path empty the container, clear the
 * shared ZZS5.isAppOpenAdCalled flag so another app-open show can start, destroy the splash
 * handler and finish the host activity. Only dismissal grants a reward.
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

class AppOpenSplashShowCallback(
    private val onShown: () -> Unit,
    private val adListener: CrackleNewAdListener,
    private val container: RelativeLayout,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val activity: Activity,
    private val rewardListener: CrackleUserRewardListener
) : MBSplashShowListener {
    override fun onShowSuccessed(mBridgeIds: MBridgeIds) {
        // onShown runs first, then the displayed and impression events fire back to back on every
        // successful show.
        onShown()
        adListener.onAdDisplayed()
        adListener.onAdImpression()
    }

    override fun onShowFailed(mBridgeIds: MBridgeIds, str: String?) {
        container.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        // A null reason becomes an empty message, sent with error code 0.
        adListener.onAdFailedToShow(AdsError(0, str.orEmpty()))
        // The raw reason is interpolated, so a null reason is reported as
        // onShowFailAOInRwdInt?null, unlike the empty message passed to the listener.
        val errorMessage = "onShowFailAOInRwdInt?$str"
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
        // Every dismissal grants a default CrackleReward, whatever the close reason code p1
        // carries.
        rewardListener.onUserRewarded(CrackleReward())
        handler.onDestroy()
        activity.finish()
    }

    override fun onZoomOutPlayStart(p0: MBridgeIds?) {
    }

    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {
    }
}
