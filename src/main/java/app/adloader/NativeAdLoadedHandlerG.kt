/*
 * Hands a NativeAd from the Google Mobile Ads SDK to the ZZS3 instance imported as AdManagerSsp,
 * together with the request values captured when the handler was constructed.
 */
package app.adloader

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import callbacks.RevenueCallback
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.s3.ZZS3 as AdManagerSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Carries no timestamp and no N_2 value, and puts price before context. onUnifiedNativeAdLoaded
 * takes eleven arguments to match.
 */
class NativeAdLoadedHandlerG(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSsp,
    val holder: Ref.ObjectRef<String>,
    val price: Double,
    val context: Context,
    val items: List<AdFormat>,
    val position: Int,
    val adUnitId: String,
    val continuation: RevenueCallback
) : NativeAd.OnNativeAdLoadedListener {

    /**
     * The SDK invokes this with the loaded ad. The handler adds no logic, so any behaviour change
     * belongs in the callee.
     */
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // loader is the receiver and is not passed. holder is a Ref.ObjectRef<String>, so the
        // callee can replace its element for everyone sharing it.
        loader.onUnifiedNativeAdLoaded(
            attemptCount, finished, adListener, holder,
            price, context, items, position, adUnitId, continuation, nativeAd
        )
    }
}
