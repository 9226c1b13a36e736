/*
 * Relays the events of an ad shown in a view to a CrackleNewAdViewAdListener and to
 * CrackleMediationManager's click and impression tracking. The countdown and sent flag are shared
 * with parallel requests, as in the other load listeners. sspName and lastTouchTime are mutable
 * references filled or read elsewhere. An impression stamps lastTouchTime, the same kind of
 * reference TouchBlockingFrameLayout checks.
 */
package tech.jalvalor.ads

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class ViewAdListener(
    val remainingRequests: AtomicInteger,
    val callbackSent: AtomicBoolean,
    val listener: CrackleNewAdViewAdListener,
    val context: Context,
    val sspName: Ref.ObjectRef<Any>,
    val onImpression: () -> Unit,
    val touchBlockMillis: Long,
    val lastTouchTime: Ref.LongRef
) : AdListener() {
    override fun onAdClicked() {
        // sspName must already hold a String when a click or impression arrives, because the as
        // String cast throws on null or on any other type.
        CrackleMediationManager.trackAdClick(sspName.element as String)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        // A failure spends one pending request; the listener hears of it only when this was the
        // last one and no other request has already reported.
        val remaining = remainingRequests.decrementAndGet()
        if (remaining == 0 && !callbackSent.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(sspName.element as String)
        onImpression.invoke()
        // The time is stamped only for a positive block window, and the blocking check then counts
        // that window from this impression.
        if (touchBlockMillis > 0L) {
            lastTouchTime.element = SystemClock.uptimeMillis()
        }
    }
}
