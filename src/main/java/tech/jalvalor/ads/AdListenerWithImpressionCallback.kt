/*
 * Forwards ad events for one of several parallel requests to a CrackleNewAdListener. It shares a
 * pending-request counter and a finished flag with the sibling callbacks of the same load. Clicks
 * pass straight through, and impressions run the onImpression lambda. A failure logs its response
 * info with CrackleMediationManager before counting down the shared counter.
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

class AdListenerWithImpressionCallback(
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
        // The response info is null on some errors; the counter is still decremented then, so a
        // bare failure still counts toward the total.
        adError.responseInfo?.let {
            CrackleMediationManager.handleGamInteraction(context, it.toString())
        }
        // Report the failure only once every pending request failed and nothing loaded.
        if (pendingCount.decrementAndGet() == 0) {
            if (!isFinished.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code, adError.message
                    )
                )
            }
        }
    }

    override fun onAdImpression() {
        onImpression()
    }
}
