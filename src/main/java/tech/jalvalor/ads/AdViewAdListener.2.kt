/*
 * Forwards events for one ad-view load that shares pendingCount and notified with other loads.
 * Each failure decrements the count, and the one reaching 0 reports the error unless a success
 * already set notified. Clicks and impressions are tracked under the id held in adIdRef and then
 * passed to the listener.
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
    private val pendingCount: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val onImpressionCallback: VoidCallback,
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        if (pendingCount.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdClicked() {
        // adIdRef.element is read when the event fires, so an id stored after construction is the
        // one tracked.
        CrackleMediationManager.trackAdClick(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(adIdRef.element)
        // The extra callback runs last, after the listener and the impression tracking.
        onImpressionCallback()
    }
}
