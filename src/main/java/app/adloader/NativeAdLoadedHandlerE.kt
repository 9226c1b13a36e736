/*
 * Links the Google Mobile Ads native-ad callback to AdManagerSspAdapter2.onFixedBannerNativeAd.
 * The values stored when the request was made are sent along with the delivered NativeAd.
 */
package app.adloader

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.N_2
import kotlin.jvm.internal.O_2
import callback.RevenueCallback
import tech.jalvalor.ads.AdManagerSspAdapter2
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * attemptCount and finished are references shared with the code that built this handler, so
 * whatever the callee does to them is visible there too.
 */
class NativeAdLoadedHandlerE(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSspAdapter2,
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
        // Static-style call: loader appears as an argument, and nativeAd closes the list.
        AdManagerSspAdapter2.onFixedBannerNativeAd(
            attemptCount, finished, adListener, loader, holder,
            context, price, items, timestamp, position, adUnitId,
            state, continuation, nativeAd
        )
    }
}
