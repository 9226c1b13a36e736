/*
 * Relays splash show events from the MBridge SDK to a CrackleNewAdListener for a splash shown over
 * an Activity. On failure or dismissal it tears the ad down: it empties the host layout, clears
 * isAppOpenAdCalled, destroys the splash handler and finishes the Activity. ShowSplashAction
 * creates one for each show and passes it the layout it attached to that Activity.
 */
package tech.jalvalor.ads2

import android.app.Activity
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

internal class ActivitySplashShowListener(
    private val callback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val layout: RelativeLayout,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val activity: Activity,
) : MBSplashShowListener {

    override fun onShowSuccessed(p0: MBridgeIds?) {
        // The callback runs before the listener hears of the display, so whatever it does happens
        // before onAdDisplayed and onAdImpression.
        callback.invoke()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
        layout.removeAllViews()
        // The flag is cleared before the listener is told, so a listener that starts another
        // request already sees it as false.
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdFailedToShow(
            AdsError(
                code = 0,
                message = p1.orEmpty(),
            )
        )
        val message = "onShowFailAOInInt?" + p1
        adapter.reportError(message)
        handler.onDestroy()
        // The Activity is finished last, after handler.onDestroy, so the handler is released while
        // its Activity still exists.
        activity.finish()
    }

    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
        handler.onDestroy()
        activity.finish()
    }

    override fun onAdClicked(p0: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onAdTick(p0: MBridgeIds?, p1: Long) {

    }

    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {

    }

    override fun onZoomOutPlayStart(p0: MBridgeIds?) {

    }

}
