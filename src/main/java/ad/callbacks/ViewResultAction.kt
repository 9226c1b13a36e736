/*
 * Callback that takes a received InAppBid and passes it, with the captured settings, loading flag,
 * callbacks, counters and error, to CrackleAdView.m.c.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Passes the received InAppBid on to the CrackleAdView load.
 */
class ViewResultAction(
    val context: Context,
    val adUnits: List<AdFormat>,
    val adConfig: AdUnitConfig,
    val adUnitId: String,
    val ssp: Boolean,
    val adSize: Double,
    val isBanner: Boolean,
    val loading: AtomicBoolean,
    val onLoaded: () -> Unit,
    val onFailed: () -> Unit,
    val placement: Int,
    val sspName: Int,
    val error: AdsError,
    val retryCount: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // A null argument, or one that is not an InAppBid, makes this cast throw before the call
        // is made.
        val inAppBid = p1 as InAppBid
        // The arguments keep the order of the captured fields, with the received bid and true
        // placed between sspName and error. The same AtomicBoolean object is handed on.
        CrackleAdView.m.c(
            context, adUnits, adConfig, adUnitId, ssp, adSize, isBanner,
            loading, onLoaded, onFailed, placement, sspName, inAppBid, true, error, retryCount
        )
    }
}
