/*
 * Sends a NativeAd loaded by the Google Mobile Ads SDK to the ZZS3 instance imported as
 * AdManagerSsp, together with values captured when the request was set up. Unlike the view
 * handlers, context comes before price and items before timestamp.
 */
package app.adloader

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref.LongRef as N_2
import kotlin.jvm.internal.Ref
import callbacks.RevenueCallback
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.s3.ZZS3 as AdManagerSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * holder and state are Kotlin Ref boxes (ObjectRef<String> and LongRef). The callee can reassign
 * their element, and the code that built this handler sees the new value.
 */
class NativeAdLoadedHandlerA(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSsp,
    val holder: Ref.ObjectRef<String>,
    val context: Context,
    val price: Double,
    val items: List<AdFormat>,
    val timestamp: Long,
    val position: Int,
    val adUnitId: String,
    val state: N_2,
    val continuation: RevenueCallback
) : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // This is an instance call on loader, so loader is not in the argument list; nativeAd is
        // appended last.
        loader.onBannerNativeAdLoaded(
            attemptCount, finished, adListener, holder,
            context, price, items, timestamp, position, adUnitId,
            state, continuation, nativeAd
        )
    }
}
