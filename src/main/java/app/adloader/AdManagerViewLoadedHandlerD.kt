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
 * View listener for AdManagerSsp. The shared atomics are references, so updates made by
 * runUnifiedViewLoad are visible to every holder.
 */
class AdManagerViewLoadedHandlerD(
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
     * Passes all captured values unchanged and adds the loaded view last; runUnifiedViewLoad
     * handles everything.
     */
    override fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView) {
        AdManagerSsp.runUnifiedViewLoad(
            attemptCount, finished, adListener, loader, holder,
            price, timestamp, context, items, position, adUnitId,
            state, continuation, adManagerAdView
        )
    }
}
