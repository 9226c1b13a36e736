/*
 * Turns the splash SDK's show callbacks into calls on the app's ad listener, and tears the display
 * down when it ends. On success it runs onShown, then reports display and impression. Failure and
 * dismissal both clear the layout, reset the shared isAppOpenAdCalled flag, destroy the handler
 * and finish the activity, so either one ends that display. Failure also sends a tagged message
 * through mintegralSsp.reportError.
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

class AppOpenShowListener(onShown: () -> Unit, listener: CrackleNewAdListener, layout: RelativeLayout, mintegralSsp: ZZS12, handler: Any, activity: Activity, userRewardListener: CrackleUserRewardListener) :
    MBSplashShowListener {
    private val onShown = onShown
    private val listener = listener
    private val layout = layout
    private val mintegralSsp = mintegralSsp
    private val handler = handler
    private val activity = activity
    private val userRewardListener = userRewardListener
    /**
     * onShown runs before the listener hears of the display.
     */
    override fun onShowSuccessed(ids: MBridgeIds?) {
        onShown()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onShowFailed(ids: MBridgeIds?, message: String?) {
        layout.removeAllViews()
        ZZS12.isAppOpenAdCalled.set(false)
        // A null SDK message becomes an empty string, and the error code is always 0.
        listener.onAdFailedToShow(AdsError(0,message ?: ""))
        // Report the show failure together with the SDK versions
        val failure = "onShowFailAOInRwdInt?"+message
        mintegralSsp.reportError(failure)
        (handler as MBSplashHandler).onDestroy()
        activity.finish()
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        layout.removeAllViews()
        ZZS12.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
        // Dismissal of any type grants a default CrackleReward, after onAdDismissed has been sent.
        userRewardListener.onUserRewarded(CrackleReward())
        (handler as MBSplashHandler).onDestroy()
        activity.finish()
    }

    /**
     * Countdown ticks and zoom-out events are ignored.
     */
    override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {

    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) {

    }

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {

    }
}
