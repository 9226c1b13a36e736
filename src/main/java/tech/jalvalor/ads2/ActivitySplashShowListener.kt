/*
 * Relays MBridge splash show events to a CrackleNewAdListener for a splash shown inside its own
 * activity, and closes that activity when the ad ends. A successful show runs the caller's
 * callback before reporting display and impression. Dismissal and show failure both empty the host
 * layout, clear the shared app-open flag on ZZS12, destroy the splash handler and finish the
 * activity. A failure is also sent to the owner's error report.
 */
package tech.jalvalor.ads2


import android.app.Activity
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

/**
 * splashHandler is typed Any and cast to MBSplashHandler only on dismiss or failure, so an object
 * of another type throws ClassCastException at that point.
 */
internal class ActivitySplashShowListener(
    private val showCallback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val layout: RelativeLayout,
    private val owner: ZZS12,
    private val splashHandler: Any,
    private val activity: Activity,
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
        // The flag is reset on both end paths, so it does not stay set after this ad is gone.
        ZZS12.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
        (splashHandler as MBSplashHandler).onDestroy()
        // Finishing comes last, so the listener is told and the handler destroyed while the
        // activity still exists.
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
        // A null reason becomes an empty message, and the error code is always 0 here.
        listener.onAdFailedToShow(AdsError(0, reason.orEmpty()))
        owner.reportError("onShowFailAOInInt?$reason")
        (splashHandler as MBSplashHandler).onDestroy()
        activity.finish()
    }

    override fun onAdClicked(ids: MBridgeIds?) = listener.onAdClicked()

    override fun onZoomOutPlayStart(ids: MBridgeIds?) = Unit

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) = Unit
}
