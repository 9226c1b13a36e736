/*
 * Stores the full parameter set of a view-based ad load and, when called with an error, passes all
 * of it with that error to CrackleAdView.m.c.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

class AdViewErrorCallback(
    private val context: Context,
    private val views: List<AdFormat>,
    private val adSetting: AdUnitConfig,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val floorPrice: Double,
    private val isDebugMode: Boolean,
    private val isLoading: AtomicBoolean,
    private val onLoaded: () -> Unit,
    private val onLoadFailed: () -> Unit,
    private val requestTimeout: Int,
    private val retryAttempt: Int,
    private val reward: InAppBid,
    private val openType: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // The argument must be an AdsError or the cast throws. The Boolean before it is always
        // true, and isLoading is the same AtomicBoolean the builder of this callback holds.
        CrackleAdView.m.c(
            context, views, adSetting, adUnitId, testMode,
            floorPrice, isDebugMode, isLoading, onLoaded, onLoadFailed,
            requestTimeout, retryAttempt, reward, true, value as AdsError, openType
        )
    }
}
