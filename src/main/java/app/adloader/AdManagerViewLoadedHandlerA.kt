/*
 * Passes an Ad Manager banner view that the Google Mobile Ads SDK has finished loading to
 * AdManagerSspAdapter.onBannerViewLoaded. The handler is built with the request's values, and the
 * SDK later calls it with the view.
 */
package app.adloader

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.N_2
import kotlin.jvm.internal.O_2
import callback.RevenueCallback
import tech.jalvalor.ads.AdManagerSspAdapter
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Every field is held only to be passed on. attemptCount and finished are shared mutable objects,
 * so changes the callee makes to them reach every other holder.
 */
class AdManagerViewLoadedHandlerA(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdManagerSspAdapter,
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

    override fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView) {
        // The call goes through the type rather than an instance, so loader travels as an explicit
        // argument; the loaded view comes last.
        AdManagerSspAdapter.onBannerViewLoaded(
            attemptCount, finished, adListener, loader, holder,
            price, timestamp, context, items, position, adUnitId,
            state, continuation, adManagerAdView
        )
    }
}
