/*
 * Callback that takes an AdUnitConfig and may put an adaptive AdFormat.AU at the front of the
 * loader's size list before it starts the unified load. The ci value picks the width: -1 adds
 * nothing, 0 takes the screen width in dp, and any other value is used as given. The kind of the
 * current first size picks the anchor label. If working out the size throws, the load still goes
 * ahead.
 */
package ad.callbacks

import ad.cache.AdCache
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig

/**
 * Puts an adaptive size (from the config's ci, or the screen width when ci is 0)
 * in front of the loader's sizes, then starts the load.
 */
class LoaderCompleteAction(
    val loader: CrackleAdLoader,
    val onSuccess: (CrackleNativeAd) -> Unit,
    val onFailure: (CrackleAdView) -> Unit,
) : (Any?) -> Unit {
    /**
     * Each run inserts one more entry at index 0, and entries added by earlier runs stay in the
     * list.
     */
    override fun invoke(p1: Any?) {
        val config = p1 as AdUnitConfig
        // An empty size list makes adSizes[0] throw; the catch below then lets the load start with
        // the list unchanged.
        try {
            val numberValue = config.ci
            if (numberValue != -1) {
                if (numberValue != 0) {
                    val adSizes = loader.adSizes
                    val adConfig = config.ci
                    // The label comes from the first size before the insert. Example: ci is 320
                    // and the first size is an LU, so AU(320, "large_anchored") becomes the new
                    // first size. An RU gives "inline"; any other kind gives "anchored".
                    val isInline = loader.adSizes[0] is AdFormat.RU
                    val isLarge = loader.adSizes[0] is AdFormat.LU
                    val anchor = if (isInline) "inline" else if (isLarge) "large_anchored" else "anchored"
                    adSizes.add(0, AdFormat.AU(adConfig, anchor))
                } else {
                    val adSizes = loader.adSizes
                    // A ci of 0 means the screen width from AdCache, for example 360 dp, is used
                    // as the AU width.
                    val screenWidth = AdCache.getScreenWidthDp(loader.context)
                    val isInline = loader.adSizes[0] is AdFormat.RU
                    val isLarge = loader.adSizes[0] is AdFormat.LU
                    val anchor = if (isInline) "inline" else if (isLarge) "large_anchored" else "anchored"
                    adSizes.add(0, AdFormat.AU(screenWidth, anchor))
                }
            }
        } catch (e: Throwable) {
            // The sizes stay as they are; the load goes on.
        }
        // Outside the try, so the load runs even when the size step failed, each time with a new
        // timestamp request id.
        loader.loadUnifiedAd(
            nativeCallback = onSuccess,
            adViewCallback = onFailure,
            adUnitConfig = config,
            requestId = System.currentTimeMillis().toString()
        )
    }
}
