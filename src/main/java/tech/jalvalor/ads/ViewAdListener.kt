/*
 * Forwards events of a view ad to a CrackleNewAdViewAdListener and tracks clicks and impressions
 * under the ad ID held in a shared reference. Load failures count down a shared counter, and only
 * the last one with nothing finished is reported. On impression it can stamp a shared uptime
 * value.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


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
    private val loadCounter: AtomicInteger,
    private val finished: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adId: Ref.ObjectRef<String>,
    private val onShown: VoidCallback,
    private val timeoutMillis: Long,
    private val lastShown: Ref.LongRef,
) : AdListener() {
    override fun onAdClicked() {
        // adId is read when the click happens, so the ID current at that moment is the one
        // tracked.
        CrackleMediationManager.trackAdClick(adId.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { info ->
            CrackleMediationManager.handleGamInteraction(context, info.toString())
        }
        val remaining = loadCounter.decrementAndGet()
        if (remaining == 0 && !finished.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code, adError.message
                )
            )
        }
    }

    override fun onAdImpression() {
        // The order is: the listener hears first, then the impression is tracked, then onShown
        // runs, then the timestamp is taken.
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(adId.element)
        onShown.invoke()
        // With timeoutMillis at 0 or below, lastShown keeps its old value.
        if (timeoutMillis > 0) {
            // This uses uptime, which does not count deep sleep, so it must be compared with other
            // uptimeMillis readings.
            lastShown.element = SystemClock.uptimeMillis()
        }
    }
}
