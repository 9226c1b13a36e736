/*
 * Holds a native request's values until the Google Mobile Ads SDK returns the NativeAd, then
 * forwards everything to AdMobSsp.onBannerSizedNativeAdLoaded.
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
 * The order here, with context before price and timestamp after items, is what the constructor's
 * caller must follow.
 */
class NativeAdLoadedHandlerB(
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
        // The method is reached through the AdMobSsp type, so loader is passed explicitly after
        // adListener.
        AdMobSsp.onBannerSizedNativeAdLoaded(
            attemptCount, finished, adListener, loader, holder,
            context, price, items, timestamp, position, adUnitId,
            state, continuation, nativeAd
        )
    }
}
