/*
 * Bridges Google Mobile Ads AdListener events to a CrackleNewAdListener for one of several
 * requests that run at once. Those requests share a countdown of pending requests and a flag that
 * marks whether a result was already reported. Clicks go straight through, and impressions only
 * run the supplied callback. A load failure reaches the listener only when it is the last pending
 * request and no result has been sent.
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

class AdListenerImpl(
    val remainingRequests: AtomicInteger,
    val callbackSent: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val context: Context,
    val onImpression: () -> Unit,
) :AdListener(){
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        // Example: with 3 requests in flight, this failure drops the count to 2, so the listener
        // hears nothing until the other two have also failed.
        val remaining = remainingRequests.decrementAndGet()
        if (remaining == 0 && !callbackSent.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}
