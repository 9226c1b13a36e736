package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Receives a bid result and re-requests the mediation banner with that bid as adParams, keeping
 * the load index, retry count and original error. isFromBidAd is always true here, separate from the
 * isTest value passed through.
 */
internal class MediationAdViewResultAction(
    private val context: Context,
    private val ssps: List<AdFormat>,
    private val adData: AdUnitConfig,
    private val adId: String,
    private val isTest: Boolean,
    private val price: Double,
    private val isBidding: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val loadIndex: Int,
    private val retryCount: Int,
    private val adsError: AdsError,
    private val errorCode: Int
) : (InAppBid) -> Unit {

    override fun invoke(result: InAppBid) {
        CrackleMediationAdView.adLoader.loadSspAds(
            context = context,
            adFormat = ssps,
            adUnitInfo = adData,
            adRequestId = adId,
            isTestAd = isTest,
            price = price,
            isLoadOnFailure = isBidding,
            isFirstAdRequest = loadedFlag,
            onAdLoadCompleted = onSuccess,
            refreshAd = onFailure,
            sspLoopCount = loadIndex,
            retryCount = retryCount,
            crackleInAppBid = result,
            isFromBidAd = true,
            adsError = adsError,
            loopCount = errorCode
        )
    }
}
