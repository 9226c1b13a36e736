/*
 * Starts a fresh SSP load for a mediation ad view each time it is invoked, passing the stored
 * views, setting, flags, shared isLoading and both callbacks to loadSspAds.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

class MediationShowAction(
    private val context: Context,
    private val views: List<AdFormat>,
    private val adSetting: AdUnitConfig,
    private val adUnitId: String,
    private val isTestMode: Boolean,
    private val floorPrice: Double,
    private val isDebugMode: Boolean,
    private val isLoading: AtomicBoolean,
    private val onLoaded: () -> Unit,
    private val onLoadFailed: () -> Unit,
    private val openType: Int
) : () -> Unit {
    override fun invoke() {
        // Start values are fixed: timeout and attempt 0, a new default InAppBid per call, false,
        // and AdErrors.internalError as the error.
        CrackleMediationAdView.adLoader.loadSspAds(
            context, views, adSetting, adUnitId,
            isTestMode, floorPrice, isDebugMode, isLoading, onLoaded,
            onLoadFailed, 0, 0, InAppBid(), false,
            AdErrors.internalError, openType
        )
    }
}
