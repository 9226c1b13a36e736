package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Per-bid callback that passes the received InAppBid on to AdLoader2.loadBannerFromSsp().
 */
class BannerLoadAction(
    val bidder: Pair<List<String>, *>,
    val adConfig: AdUnitConfig,
    val ssp: SSP,
    val context: Context,
    val loading: AtomicBoolean,
    val adUnits: List<AdFormat>,
    val adUnitId: String,
    val ssp2: Boolean,
    val adSize: Double,
    val isBanner: Boolean,
    val onLoaded: () -> Unit,
    val onFailed: () -> Unit,
    val placement: Int,
    val sspName: Int,
    val options: Int,
    val options2: Boolean,
    val safeAdUnitId: String,
    val attempt: Int,
    val someErrorLog: ErrorLog2?
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // Throws ClassCastException unless the argument is a non-null InAppBid.
        val inAppBid = p1 as InAppBid
        // The bid's i and p are passed on their own and also inside the whole InAppBid, with the
        // status list from getSspList (bidder.first).
        AdLoader2.loadBannerFromSsp(
            adConfig, ssp, context, loading, adUnits, adUnitId, ssp2, adSize,
            isBanner, onLoaded, onFailed, placement, sspName, options, options2,
            safeAdUnitId, attempt, someErrorLog, inAppBid.i, inAppBid.p, inAppBid,
            bidder.first, true
        )
    }
}
