/*
 * Forwards a NativeAd from the Google Mobile Ads SDK, along with the request values captured at
 * construction, to AdMobSsp.onBannerNativeAdLoaded.
 */
package app.adloader

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.N_2
import kotlin.jvm.internal.O_2
import callback.RevenueCallback
import tech.jalvalor.ads.AdMobSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Context precedes price, and items precede timestamp. The callee's parameter list uses the same
 * order, so the two must change together.
 */
class NativeAdLoadedHandlerD(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdMobSsp,
    val holder: O_2,
    val context: Context,
    val price: Double,
    val items: List<Any>,
    val timestamp: Long,
    val position: Int,
    val adUnitId: String,
    val state: N_2,
    val continuation: RevenueCallback
) : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // This is called on the AdMobSsp type, so the instance in loader goes in fifth, after
        // adListener.
        AdMobSsp.onBannerNativeAdLoaded(
            attemptCount, finished, adListener, loader, holder,
            context, price, items, timestamp, position, adUnitId,
            state, continuation, nativeAd
        )
    }
}
