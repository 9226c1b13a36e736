/*
 * Relays impression and click events from a loaded ad and counts its load failure against the
 * pendingLoads counter shared with parallel loads. Impressions go to the onImpression callback and
 * clicks go to the listener. A failure logs any response info. It reaches the listener only if it
 * empties the counter while finished is still false.
 */
package tech.jalvalor.ads

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class NewAdImpressionListener(
    private val pendingLoads: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: () -> Unit
) : AdListener() {

    override fun onAdImpression() = onImpression()

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        if (pendingLoads.decrementAndGet() == 0 && !finished.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
