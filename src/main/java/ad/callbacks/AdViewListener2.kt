package ad.callbacks

import functions.VoidCallback
import android.content.Context
import android.view.View
import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FullScreenParallelCounter
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Listener for one banner load attempt. Success and failure both update CacheRegistry and
 * AdStatsTracker, and a failure also decides which load call runs next.
 */
internal class AdViewListener2(
	private val placementId: String,
	private val adConfig: AdUnitConfig,
	private val network: String,
	private val adSource: InAppBid,
	private val invokeOnLoad: Boolean,
	private val onLoaded: VoidCallback,
	private val loadFlag: AtomicBoolean,
	private val loadStartMillis: Long,
	private val context: Context,
	private val viewList: List<View>,
	private val useCache: Boolean,
	private val price: Double,
	private val loadingFlag: AtomicBoolean,
	private val onFailed: VoidCallback,
	private val widthDp: Int,
	private val heightDp: Int,
	private val adIndex: Int,
	private val isFirstAttempt: Boolean,
	private val tag: String,
	private val retryCount: Int,
	private val adCallback: ErrorLog2,
) : CrackleNewAdViewAdListener {
	override fun onAdClicked() {
		AdStatsTracker.recordInHouseClick(context, placementId, adCallback)
	}

	override fun onAdFailedToLoad(adsError: AdsError) {
		// The placement leaves CacheRegistry before any follow-up load starts.
		CacheRegistry.remove(adConfig, placementId)
		// Placement "13" reloads through loadAd. Every other placement goes through
		// loadAdIfSlotFree, which loadNextSsp precedes only when adType is 1.
		if (placementId == "13") {
			CrackleAdView.loadAd(
				context,
				viewList,
				adConfig,
				network,
				useCache,
				price,
				invokeOnLoad,
				loadingFlag,
				onLoaded,
				onFailed,
				widthDp,
				heightDp,
				adIndex,
				adSource,
				isFirstAttempt,
				tag,
				retryCount,
				adCallback,
			)
		} else {
			if (adConfig.t == 1) {
				CrackleAdView.loadNextSsp(
					loadFlag,
					placementId,
					context,
					viewList,
					adConfig,
					network,
					useCache,
					price,
					invokeOnLoad,
					loadingFlag,
					onLoaded,
					onFailed,
					widthDp,
					heightDp,
					adIndex,
					adSource,
					isFirstAttempt,
					tag,
					retryCount,
					adCallback,
				)
			}
			CrackleAdView.loadAdIfSlotFree(
				context,
				viewList,
				adConfig,
				network,
				useCache,
				price,
				invokeOnLoad,
				loadingFlag,
				onLoaded,
				onFailed,
				widthDp,
				heightDp,
				adIndex,
				adSource,
				isFirstAttempt,
				tag,
				retryCount,
				adCallback,
			)
		}
		// For adType 1, loadFlag is set only after the follow-up calls return; onAdLoaded sets the
		// same flag.
		if (adConfig.t == 1) {
			loadFlag.set(true)
		}
		AdStatsTracker.recordLoadTime(loadStartMillis, adConfig.b, placementId)
	}

	/**
	 * Impressions are not recorded here; only clicks reach AdStatsTracker.
	 */
	override fun onAdImpression() {
	}

	override fun onAdLoaded(crackleAd: CrackleAd) {
		CacheRegistry.add(adConfig, placementId)
		// This listener keys the parallel counter by network, where RewardedInterstitialListener
		// uses adUnitId.
		FullScreenParallelCounter.remove(network)
		AdFrequencyCapper.record(adSource, placementId)
		// onLoaded runs only after the cache, counter and frequency bookkeeping above.
		if (invokeOnLoad) {
			onLoaded()
		}
		loadFlag.set(true)
		AdStatsTracker.recordLoaded(loadStartMillis, invokeOnLoad, adConfig.b, placementId)
	}
}
