package ad.callbacks

import functions.VoidCallback
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

internal class RewardedAdLoadFunction(
	private val receiver: CrackleRewardedAd,
) : VoidCallback {
	override fun invoke() {
		// The third argument is the current time in milliseconds as text, and isBidding is read at
		// call time.
		loadRewardedAd(receiver.context, receiver.adConfig, System.currentTimeMillis().toString(), receiver.isBidding.get(), receiver.price)
	}
}
