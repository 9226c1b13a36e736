/*
 * Adapts the Google Mobile Ads AdListener to a CrackleNewAdListener for one of several parallel
 * loads that share an outstanding-load counter and a delivered flag. Clicks are forwarded.
 * Impressions only run impressionAction and are not passed to the listener. A load failure is
 * reported just once, by the failure that brings the counter to zero while nothing has been
 * delivered.
 */
package tech.jalvalor.ads

import android.content.Context
import callbacks.VoidCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class AdListenerCallback(
    private val adCount: AtomicInteger,
    private val delivered: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val impressionAction: VoidCallback
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        // Each failure atomically uses up one slot. For example, with adCount 2 the first failure
        // leaves 1 and stays silent, and the second reaches 0 and reports only if delivered is
        // still false.
        if (adCount.decrementAndGet() == 0 && !delivered.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        impressionAction.invoke()
    }
}
