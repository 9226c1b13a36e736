/*
 * Relays a NativeAd delivered by the Google Mobile Ads SDK to
 * AdManagerSspAdapter.onBannerNativeAdLoadedWithGroup, together with the request values fixed at
 * construction.
 */
package app.adloader

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.N_2
import kotlin.jvm.internal.O_2
import callback.RevenueCallback
import tech.jalvalor.ads.AdManagerSspAdapter
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * These fields are read-only references. Mutation can only happen inside shared objects such as
 * the AtomicInteger, the AtomicBoolean and holder.
 */
class NativeAdLoadedHandlerF(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSspAdapter,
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
        // The call goes through the AdManagerSspAdapter type, so the loader instance is forwarded
        // explicitly, fifth in the list.
        AdManagerSspAdapter.onBannerNativeAdLoadedWithGroup(
            attemptCount, finished, adListener, loader, holder,
            context, price, items, timestamp, position, adUnitId,
            state, continuation, nativeAd
        )
    }
}
