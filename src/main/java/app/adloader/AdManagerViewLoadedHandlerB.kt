package app.adloader

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref.LongRef as N_2
import kotlin.jvm.internal.Ref
import callbacks.RevenueCallback
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.s3.ZZS3 as AdManagerSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Keeps the context of one Ad Manager view request for AdManagerSsp. The shared atomics are
 * references, so updates made in onBannerAdViewLoaded reach every holder of them.
 */
class AdManagerViewLoadedHandlerB(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSsp,
    val holder: Ref.ObjectRef<String>,
    val price: Double,
    val timestamp: Long,
    val context: Context,
    val items: List<AdFormat>,
    val position: Int,
    val adUnitId: String,
    val state: N_2,
    val continuation: RevenueCallback
) : OnAdManagerAdViewLoadedListener {

    /**
     * Does no work of its own: all handling of the loaded view happens in onBannerAdViewLoaded, which
     * gets it as the last argument.
     */
    override fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView) {
        loader.onBannerAdViewLoaded(
            attemptCount, finished, adListener, holder,
            price, timestamp, context, items, position, adUnitId,
            state, continuation, adManagerAdView
        )
    }
}
