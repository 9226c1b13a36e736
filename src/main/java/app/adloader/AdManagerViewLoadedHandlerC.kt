/*
 * Keeps one banner-view request's values until the Google Mobile Ads SDK delivers the loaded
 * AdManagerAdView, then hands the values and the view to AdMobSsp.onBannerManagerViewLoaded.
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
import tech.jalvalor.ads.AdMobSsp
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * The fields cannot be reassigned. Only the objects they point to, such as the AtomicInteger and
 * AtomicBoolean, can change between construction and the callback.
 */
class AdManagerViewLoadedHandlerC(
    val attemptCount: AtomicInteger,
    val finished: AtomicBoolean,
    val adListener: CrackleNewAdViewAdListener,
    val loader: AdMobSsp,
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
        // Static-style call: loader is passed fifth, right after adListener, to match the callee's
        // parameter order.
        AdMobSsp.onBannerManagerViewLoaded(
            attemptCount, finished, adListener, loader, holder,
            price, timestamp, context, items, position, adUnitId,
            state, continuation, adManagerAdView
        )
    }
}
