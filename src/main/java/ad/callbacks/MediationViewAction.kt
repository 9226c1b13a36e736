/*
 * Callback that takes an AdsError and feeds it into the shared CrackleMediationAdView loader's SSP
 * load. The captured loading flag, both callbacks, counters and bid go with it.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Passes the received AdsError on to the CrackleMediationAdView load.
 */
class MediationViewAction(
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
    val adInfo: InAppBid,
    val retryCount: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // A null argument, or one that is not an AdsError, makes this cast throw before the load
        // is reached.
        val adsError = p1 as AdsError
        // The AtomicBoolean is passed through as the same object, so the loader shares it with
        // whoever created this callback. The flag slot is true, and the received error takes the
        // error slot.
        CrackleMediationAdView.adLoader.loadSspAds(
            context, adUnits, adConfig, adUnitId, ssp, adSize, isBanner,
            loading, onLoaded, onFailed, placement, sspName, adInfo, true, adsError, retryCount
        )
    }
}
