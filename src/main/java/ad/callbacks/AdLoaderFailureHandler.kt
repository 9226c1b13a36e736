/*
 * Keeps the full settings of one native load request so that, when a source fails, loading can
 * resume with the same request. The handler does no work of its own, and invoke is its single
 * entry point.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Failure callback that passes the error, with every setting it was built with, to
 * CrackleAdLoader.loadHelper.loadNativeWaterfall.
 */
internal class AdLoaderFailureHandler(
	private val context: Context,
	private val adConfig: AdUnitConfig,
	private val adUnitId: String,
	private val showOnLoad: Boolean,
	private val floorPrice: Double,
	private val isBidding: Boolean,
	private val onLoaded: () -> Unit,
	private val width: Int,
	private val height: Int,
	private val adSource: InAppBid,
	private val adIndex: Int,
) : (AdsError) -> Unit {
	override fun invoke(adsError: AdsError) {
		// Only adsError changes between calls; the argument true is fixed.
		CrackleAdLoader.loadHelper.loadNativeWaterfall(context, adConfig, adUnitId, showOnLoad, floorPrice, isBidding, onLoaded, width, height, adSource, true, adsError, adIndex)
	}
}
