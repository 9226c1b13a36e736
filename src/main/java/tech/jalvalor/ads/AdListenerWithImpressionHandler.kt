/*
 * Behaves like AdListenerWithImpressionCallback. Clicks go to the CrackleNewAdListener, each
 * impression runs onImpression, and a failure logs its response info and then decrements the
 * counter shared by every request of one load.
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

class AdListenerWithImpressionHandler(
    private val pendingCount: AtomicInteger,
    private val isFinished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: () -> Unit
) : AdListener() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // When responseInfo is null nothing is logged, but the failure below still counts.
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // Report the failure only once every pending request failed and nothing loaded.
        if (pendingCount.decrementAndGet() == 0) {
            // A true isFinished means a sibling request already delivered an ad, so even the last
            // failure stays silent.
            if (!isFinished.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }

    override fun onAdImpression() {
        onImpression()
    }
}
