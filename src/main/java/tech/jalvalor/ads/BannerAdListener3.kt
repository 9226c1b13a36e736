/*
 * Handles AdListener events for a banner request. An impression only runs onImpression and is not
 * forwarded to the listener, while clicks are forwarded. A load failure is reported only when it
 * drops the shared adCounter to zero while isLoaded is still false. Successful loads are not
 * handled by this listener.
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

internal class BannerAdListener3(
    private val adCounter: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: VoidCallback,
) : AdListener() {

    override fun onAdImpression() {
        onImpression.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The response info, when present, is passed on as text so the manager still sees failed
        // responses.
        adError.responseInfo?.toString()?.let {
            CrackleMediationManager.handleGamInteraction(context, it)
        }
        // The decrement happens on every failure, even after a load, so the counter keeps counting
        // down. The isLoaded check stops a late last failure from overriding a success.
        if (adCounter.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code, adError.message
                )
            )
        }
    }
}
