package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.CrackleAdErrors

/**
 * Starts a fresh rewarded interstitial request: load index and retry count 0, an empty InAppBid,
 * unmuted, with internal error data. The constructor's loadIndex goes into errorCode.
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
        CrackleRewardedInterstitialAd.requestAd(
            context = context,
            adData = adData,
            adId = adId,
            isTest = isTest,
            price = price,
            autoLoad = autoLoad,
            onDismiss = onDismiss,
            loadIndex = 0,
            retryCount = 0,
            adParams = InAppBid(),
            isMuted = false,
            errorData = CrackleAdErrors.internalError,
            errorCode = loadIndex
        )
    }
}
