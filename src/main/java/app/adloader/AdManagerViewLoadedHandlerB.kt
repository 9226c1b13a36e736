package app.adloader

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.N_2
import kotlin.jvm.internal.O_2
import callback.RevenueCallback
import tech.jalvalor.ads.AdManagerSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Keeps the context of one Ad Manager view request for AdManagerSsp. The shared atomics are
 * references, so updates made in runBannerViewLoad reach every holder of them.
 */
class AdManagerViewLoadedHandlerB(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSsp,
    val holder: O_2,
    val price: Double,
    val timestamp: Long,
    val context: Context,
    val items: List<Any>,
    val position: Int,
    val adUnitId: String,
    val state: N_2,
    val continuation: RevenueCallback
) : OnAdManagerAdViewLoadedListener {

    /**
     * Does no work of its own: all handling of the loaded view happens in runBannerViewLoad, which
     * gets it as the last argument.
     */
    override fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView) {
        AdManagerSsp.runBannerViewLoad(
            attemptCount, finished, adListener, loader, holder,
            price, timestamp, context, items, position, adUnitId,
            state, continuation, adManagerAdView
        )
    }
}
