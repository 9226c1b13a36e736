/*
 * Relays a banner-style AdListener's events during a multi-request load. Clicks go to the
 * listener. Impressions go only to the onImpression hook. Failures count down the shared counter,
 * and the listener hears of a failure only when the last request ends and none has finished.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class SimpleAdListener(
    private val loadCounter: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: VoidCallback,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Where the error carries response info, that info is passed to the mediation manager
        // before counting.
        adError.responseInfo?.let { info ->
            CrackleMediationManager.handleGamInteraction(context, info.toString())
        }
        val remaining = loadCounter.decrementAndGet()
        // With two requests pending, the first failure leaves 1 and stays silent. The second
        // leaves 0 and reports, unless finished is already set.
        if (remaining == 0 && !finished.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code, adError.message
                )
            )
        }
    }

    override fun onAdImpression() {
        // The impression is not passed on to the CrackleNewAdListener, only to this hook.
        onImpression.invoke()
    }
}
