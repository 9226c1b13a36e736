package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import java.util.concurrent.atomic.AtomicBoolean

/** Callback after an ad view load fails — hands the request on to the ad view loader. */
internal class AdViewFailureHandler(val context: Context, val adUnits: List<AdFormat>, val adConfig: AdUnitConfig, val placementId: String, val isTest: Boolean, val price: Double, val autoShow: Boolean, val loadedFlag: AtomicBoolean, val onSuccess: () -> Unit, val onFailure: () -> Unit, val priority: Int, val retryCount: Int, val timeoutMs: Int, val adResponse: InAppBid, val isRewarded: Boolean, val sspName: String, val maxRetries: Int, val adResponseMeta: ErrorLog2?) : (AdsError) -> Unit {
    /**
     * The error itself is not used. The same request, with its ad unit list, loaded flag and both
     * callbacks, goes back to the ad view loader, which counts this SSP as answered.
     */
    override fun invoke(p0: AdsError) { AdViewLoader.k(context, adUnits, adConfig, placementId, isTest, price, autoShow, loadedFlag, onSuccess, onFailure, priority, retryCount, timeoutMs, adResponse, isRewarded, sspName, maxRetries, adResponseMeta) }
}
