/*
 * Listens to an ad view for one of several parallel requests, sharing pendingCount and isFinished
 * with its siblings. Failure handling matches the other listeners. Clicks and impressions are also
 * tracked with CrackleMediationManager under the ad id held in adIdRef.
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

class AdViewTrackingListener(
    private val pendingCount: AtomicInteger,
    private val isFinished: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val onImpression: () -> Unit
) : AdListener() {
    override fun onAdClicked() {
        // adIdRef.element is read at click time, so an id stored in the ref after this listener
        // was built is the one tracked.
        CrackleMediationManager.trackAdClick(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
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

    /**
     * Order on impression: the app listener hears it first, then the id is tracked, then
     * onImpression runs.
     */
    override fun onAdImpression() {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(adIdRef.element)
        onImpression()
    }
}
