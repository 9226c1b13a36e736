package app.adloader

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.O_2
import callback.RevenueCallback
import tech.jalvalor.ads.AdManagerSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Carries no timestamp and no N_2 value, and puts price before context. runUnifiedNativeCallback
 * takes twelve arguments to match.
 */
class NativeAdLoadedHandlerG(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSsp,
    val holder: O_2,
    val price: Double,
    val context: Context,
    val items: List<Any>,
    val position: Int,
    val adUnitId: String,
    val continuation: RevenueCallback
) : NativeAd.OnNativeAdLoadedListener {

    /**
     * Forwards the captured values with the NativeAd added last; no work happens here.
     */
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        AdManagerSsp.runUnifiedNativeCallback(
            attemptCount, finished, adListener, loader, holder,
            price, context, items, position, adUnitId, continuation, nativeAd
        )
    }
}
