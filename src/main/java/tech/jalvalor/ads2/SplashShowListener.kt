/*
 * Relays splash show events for a splash placed in a caller-supplied layout, with no activity of
 * its own. A successful show runs the callback, then reports display and impression. Dismissal and
 * show failure both empty the layout, destroy the handler and clear the app-open flag on ZZS12
 * before the listener is told. A failure is also sent to the owner's error report. Unlike the
 * activity variants, nothing is finished here.
 */
package tech.jalvalor.ads2


import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class SplashShowListener(
    private val showCallback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val layout: RelativeLayout,
    private val splashHandler: Any,
    private val owner: ZZS12,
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
        (splashHandler as MBSplashHandler).onDestroy()
        listener.onAdDismissed()
    }

    override fun onShowSuccessed(ids: MBridgeIds?) {
        showCallback()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onShowFailed(
        ids: MBridgeIds?,
        reason: String?,
    ) {
        layout.removeAllViews()
        (splashHandler as MBSplashHandler).onDestroy()
        // On failure the flag is cleared after the handler is destroyed, the reverse of the order
        // on dismissal.
        ZZS12.isAppOpenAdCalled.set(false)
        listener.onAdFailedToShow(AdsError(0, reason.orEmpty()))
        // A null reason appears as "null" in the report, while the AdsError above carries an empty
        // message.
        owner.reportError("onShowFailAOInAO?$reason")
    }

    override fun onAdClicked(ids: MBridgeIds?) = listener.onAdClicked()

    override fun onZoomOutPlayStart(ids: MBridgeIds?) = Unit

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) = Unit
}
