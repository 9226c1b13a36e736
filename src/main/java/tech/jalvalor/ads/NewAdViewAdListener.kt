/*
 * Forwards a view ad's impression, click and load-failure events to a CrackleNewAdViewAdListener
 * and records impressions and clicks with CrackleMediationManager under the ad id held in adIdRef.
 * Failures share the pendingLoads counter and finished flag with parallel loads. Only the failure
 * that empties the counter before any success reaches the listener.
 */
package tech.jalvalor.ads

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class NewAdViewAdListener(
    private val pendingLoads: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<*>,
    private val onImpression: () -> Unit,
) : AdListener() {

    override fun onAdImpression() {
        listener.onAdImpression()
        // The id is read from the holder when the event arrives, so it can be set after
        // construction. By then it must be a String, or the cast throws.
        CrackleMediationManager.trackImpression(adIdRef.element as String)
        onImpression()
    }

    override fun onAdClicked() {
        // The click is recorded before the listener is told, the reverse of the impression order
        // above.
        CrackleMediationManager.trackAdClick(adIdRef.element as String)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        if (pendingLoads.decrementAndGet() == 0 && !finished.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
