package ad.callbacks

import functions.VoidCallback
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

internal class RewardedAdLoadFunction(
	private val receiver: CrackleRewardedAd,
) : VoidCallback {
	override fun invoke() {
		// The third argument is the current time in milliseconds as text, and testAdEnabled is read
		// at call time.
		RewardedAdLoader.loadRewardedAd(receiver.appContext, receiver.adConfig, System.currentTimeMillis().toString(), receiver.testAdEnabled.get(), receiver.floorPrice)
	}
}
