package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.CrackleAdErrors

/**
 * Restarts a banner request from the beginning: load index and retry count 0, an empty InAppBid,
 * fromRefresh off and the internal error as error data. Only errorCode is passed through from the
 * caller.
 */
internal class AdViewLoadAction2(
    private val context: Context,
    private val ssps: List<AdFormat>,
    private val adData: AdUnitConfig,
    private val adId: String,
    private val shouldShow: Boolean,
    private val price: Double,
    private val isRewardEnabled: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val errorCode: Int
) : () -> Unit {

    override fun invoke() {
        CrackleAdView.m.c(
            context = context,
            adFormat = ssps,
            adUnitInfo = adData,
            adRequestId = adId,
            showInterstitialLoader = shouldShow,
            floorPrice = price,
            loadBid = isRewardEnabled,
            isFirstAdRequest = loadedFlag,
            onAdLoadCompleted = onSuccess,
            refreshAd = onFailure,
            retryCount = 0,
            sspCount = 0,
            crackleInAppBid = InAppBid(),
            fromRefresh = false,
            adsError = CrackleAdErrors.internalError,
            startTime = errorCode
        )
    }
}
