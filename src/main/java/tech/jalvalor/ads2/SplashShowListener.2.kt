/*
 * Relays splash show events to a CrackleNewAdListener for a splash shown into a layout, with no
 * Activity to finish. Show success runs the callback, then reports display and impression. Failure
 * and dismissal empty the layout, clear isAppOpenAdCalled and destroy the handler. Failures are
 * also sent to adapter.reportError.
 */
package tech.jalvalor.ads2

import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

internal class SplashShowListener(
    private val callback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val layout: RelativeLayout,
    private val handler: MBSplashHandler,
    private val adapter: ZZS5,
) : MBSplashShowListener {

    override fun onShowSuccessed(p0: MBridgeIds?) {
        callback.invoke()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdFailedToShow(
            AdsError(
                code = 0,
                message = p1.orEmpty(),
            )
        )
        handler.onDestroy()
        val message = "onShowFailAOInAO?" + p1
        adapter.reportError(message)
    }

    /**
     * Here the handler is destroyed before the flag is cleared and the listener is told, whereas
     * in onShowFailed the listener hears first.
     */
    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
        layout.removeAllViews()
        handler.onDestroy()
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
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
