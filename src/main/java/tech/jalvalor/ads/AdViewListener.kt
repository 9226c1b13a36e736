/*
 * Relays Google Mobile Ads AdListener events for an ad view to a CrackleNewAdViewAdListener and to
 * CrackleMediationManager tracking. It shares an outstanding-request counter and a loaded flag
 * with the other requests that feed the same listener. A load failure reaches the listener only
 * when it is the last outstanding request and no request has loaded. An impression can also stamp
 * lastTouchTime, which marks the start of a touch guard window.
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

internal class AdViewListener(
    private val adCounter: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val onImpression: VoidCallback,
    private val guardMillis: Long,
    private val lastTouchTime: Ref.LongRef,
) : AdListener() {

    override fun onAdImpression() {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(adIdRef.element)
        onImpression.invoke()
        // With guardMillis of zero or less the stamp is skipped. Otherwise the uptime clock used
        // here, which ignores wall-clock changes, is the same clock TouchGuardLayout compares
        // against.
        if (guardMillis > 0) {
            lastTouchTime.element = SystemClock.uptimeMillis()
        }
    }

    override fun onAdClicked() {
        CrackleMediationManager.trackAdClick(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()?.let {
            CrackleMediationManager.handleGamInteraction(context, it)
        }
        // Example: with adCounter at 3, the failures take it to 2, 1 and 0. Only the third failure
        // reports, and it stays silent if isLoaded was already set.
        if (adCounter.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code, adError.message
                )
            )
        }
    }
}
