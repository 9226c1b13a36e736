/*
 * Listens to a banner ad view's load and display events for one of several parallel loads that
 * share a counter, a delivered flag and a holder for the ad id. Clicks and impressions go both to
 * CrackleMediationManager tracking, under the id currently held in adIdRef, and to the listener.
 * Only the last outstanding failed request reports a failure. Impression times are written into a
 * mutable holder that other code holding the same Ref can read.
 */
package tech.jalvalor.ads

import android.content.Context
import android.os.SystemClock
import callbacks.VoidCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Banner ad listener: reports a load failure only when the last outstanding load fails and no
 * ad was delivered; records the impression time when touch blocking is enabled.
 */
class BannerViewAdListener(
    private val adCount: AtomicInteger,
    private val delivered: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val impressionAction: VoidCallback,
    private val blockMs: Long,
    private val lastImpressionRef: Ref.LongRef
) : AdListener() {
    override fun onAdClicked() {
        // adIdRef is read at click time rather than at construction, so an id set after this
        // listener was built is the one tracked.
        CrackleMediationManager.trackAdClick(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        // For example, with three loads, two failures leave the counter at 1 and report nothing.
        // The third failure reaches 0 and reports only if no ad was delivered.
        if (adCount.decrementAndGet() == 0 && !delivered.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(adIdRef.element)
        impressionAction.invoke()
        // uptimeMillis ignores wall-clock changes. When blockMs is zero or negative, the write is
        // skipped and the stored time stays as it was.
        if (blockMs > 0L) lastImpressionRef.element = SystemClock.uptimeMillis()
    }
}
