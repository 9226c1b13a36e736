/*
 * Listens to one ad view load that shares pendingCount and isReported with other requests, and
 * forwards clicks, impressions and a final failure to listener. Click and impression tracking read
 * the ad unit from adUnitRef.element when the event fires, so a value stored in the ref after
 * construction is the one used.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class AdViewAdListener(
    val pendingCount: AtomicInteger,
    val isReported: AtomicBoolean,
    val listener: CrackleNewAdViewAdListener,
    val context: Context,
    val adUnitRef: Ref.ObjectRef<String>,
    val onImpression: VoidCallback,
) : AdListener() {

    override fun onAdClicked() {
        CrackleMediationManager.trackAdClick(
                adUnitRef.element
        )
        listener.onAdClicked()
    }

    /**
     * Reports failure only when this decrement brings pendingCount to 0 and no load was reported;
     * earlier failures just count down after passing on any response info.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            responseInfo.toString().let {
                CrackleMediationManager.handleGamInteraction(
                        context,
                        it
                )
            }
        }
        if (pendingCount.decrementAndGet() == 0 && !isReported.get()) {
            listener.onAdFailedToLoad(
                    AdsError(
                            adError.code,
                            adError.message
                    )
            )
        }
    }

    /**
     * The listener hears of the impression before tracking runs, and onImpression is invoked last.
     */
    override fun onAdImpression() {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(
                adUnitRef.element
        )
        onImpression.invoke()
    }
}
