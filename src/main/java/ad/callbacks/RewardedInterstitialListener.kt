package ad.callbacks

import functions.VoidCallback
import android.content.Context
import ad.cache.AdCache
import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FrequencyCapManager
import ad.cache.FullScreenParallelCounter
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Listener for one rewarded interstitial load. It keeps the cache and stats in step and forwards
 * each event to both optional app listeners on the main thread.
 */
internal class RewardedInterstitialListener(
	private val placementId: String,
	private val adConfig: AdUnitConfig,
	private val adUnitId: String,
	private val adSource: InAppBid,
	private val invokeOnLoad: Boolean,
	private val onLoaded: VoidCallback,
	private val loadFlag: AtomicBoolean,
	private val loadStartMillis: Long,
	private val context: Context,
	private val isBidding: Boolean,
	private val price: Double,
	private val width: Int,
	private val height: Int,
	private val adIndex: Int,
	private val isMuted: Boolean,
	private val tag: String,
	private val retryCount: Int,
	private val adCallback: ErrorLog2,
	private val adListener: CrackleAdListener?,
	private val newAdListener: CrackleNewAdListener?,
) : CrackleNewAdListener {
	override fun onAdClicked() {
		// The app listeners are called on the main thread, while the click is recorded on the
		// calling thread.
		MainThreadRunner.runOnMainThread { notifyClicked(adListener, newAdListener) }
		AdStatsTracker.recordInHouseClick(context, placementId, adCallback)
	}

	override fun onAdDismissed() {
		// When AdCache.shouldCacheAd allows it, a replacement load starts before the app hears of
		// the dismissal.
		if (AdCache.shouldCacheAd(adConfig, false)) {
			CrackleRewardedInterstitialAd.loadAd(context, adConfig, adUnitId, isBidding, price)
		}
		MainThreadRunner.runOnMainThread { notifyDismissed(adListener, newAdListener) }
	}

	override fun onAdDisplayed() {
		// The frequency cap counts displays, not loads.
		FrequencyCapManager.recordRequest(adConfig.l, adConfig.b)
		MainThreadRunner.runOnMainThread { notifyDisplayed(adListener, newAdListener) }
	}

	override fun onAdFailedToLoad(adsError: AdsError) {
		CacheRegistry.remove(adConfig, placementId)
		// Placement "13" reloads through loadAdInternal. Every other placement goes through
		// tryLoadSsp, which tryFallbackSsp precedes only when adType is 1.
		if (placementId == "13") {
			CrackleRewardedInterstitialAd.loadAdInternal(
				context,
				adConfig,
				adUnitId,
				isBidding,
				price,
				invokeOnLoad,
				onLoaded,
				width,
				height,
				adIndex,
				adSource,
				isMuted,
				tag,
				retryCount,
				adCallback
			)
		} else {
			if (adConfig.t == 1) {
				CrackleRewardedInterstitialAd.tryFallbackSsp(
					loadFlag,
					placementId,
					context,
					adConfig,
					adUnitId,
					isBidding,
					price,
					invokeOnLoad,
					onLoaded,
					width,
					height,
					adIndex,
					adSource,
					isMuted,
					tag,
					retryCount,
					adCallback
				)
			}
			CrackleRewardedInterstitialAd.tryLoadSsp(
				context,
				adConfig,
				adUnitId,
				isBidding,
				price,
				invokeOnLoad,
				onLoaded,
				width,
				height,
				adIndex,
				adSource,
				isMuted,
				tag,
				retryCount,
				adCallback
			)
		}
		// For adType 1, loadFlag is set only after the follow-up calls return; onAdLoaded sets the
		// same flag.
		if (adConfig.t == 1) {
			loadFlag.set(true)
		}
		AdStatsTracker.recordLoadTime(loadStartMillis, adConfig.b, placementId)
	}

	override fun onAdFailedToShow(adsError: AdsError) {
		// A failed show starts the same replacement load as a dismissal.
		if (AdCache.shouldCacheAd(adConfig, false)) {
			CrackleRewardedInterstitialAd.loadAd(context, adConfig, adUnitId, isBidding, price)
		}
		MainThreadRunner.runOnMainThread { notifyFailedToShow(adListener, adsError, newAdListener) }
	}

	override fun onAdImpression() {
		// Only newAdListener is told of impressions.
		MainThreadRunner.runOnMainThread { notifyImpression(newAdListener) }
	}

	/**
	 * The value argument is not read here.
	 */
	override fun onAdLoaded(value: Double) {
		CacheRegistry.add(adConfig, placementId)
		FullScreenParallelCounter.remove(adUnitId)
		AdFrequencyCapper.record(adSource, placementId)
		// onLoaded runs only after the cache, counter and frequency bookkeeping above.
		if (invokeOnLoad) {
			onLoaded()
		}
		loadFlag.set(true)
		AdStatsTracker.recordLoaded(loadStartMillis, invokeOnLoad, adConfig.b, placementId)
	}

	/**
	 * Each helper accepts either listener as null and calls adListener before newAdListener.
	 */
	companion object {
		private fun notifyFailedToShow(adListener: CrackleAdListener?, adsError: AdsError, newAdListener: CrackleNewAdListener?) {
			adListener?.onAdFailedToShow(adsError)
			newAdListener?.onAdFailedToShow(adsError)
		}

		private fun notifyClicked(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) {
			adListener?.onAdClicked()
			newAdListener?.onAdClicked()
		}

		private fun notifyImpression(newAdListener: CrackleNewAdListener?) {
			newAdListener?.onAdImpression()
		}

		private fun notifyDismissed(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) {
			adListener?.onAdDismissed()
			newAdListener?.onAdDismissed()
		}

		private fun notifyDisplayed(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) {
			adListener?.onAdDisplayed()
			newAdListener?.onAdDisplayed()
		}
	}
}
