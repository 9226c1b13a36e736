package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.CrackleAdErrors

/**
 * Starts a fresh rewarded interstitial waterfall: wait attempt and index 0, an empty InAppBid,
 * not cached, with internal error data. The constructor's loadIndex goes into retryCount.
 */
internal class RewardedInterstitialLoadAction2(
    private val context: Context,
    private val adData: AdUnitConfig,
    private val adId: String,
    private val isTest: Boolean,
    private val price: Double,
    private val autoLoad: Boolean,
    private val onDismiss: () -> Unit,
    private val loadIndex: Int
) : () -> Unit {

    override fun invoke() {
        CrackleRewardedInterstitialAd.loader.loadWaterfall(
            context,
            adData,
            adId,
            isTest,
            price,
            autoLoad,
            onDismiss,
            0,
            0,
            InAppBid(),
            false,
            CrackleAdErrors.internalError,
            loadIndex
        )
    }
}
