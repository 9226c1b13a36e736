package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * (AdsError) -> Unit — when the bid for one app open SSP fails, counts that SSP as done through
 * CrackleAppOpenAd.loader.loadIfTurn with the captured arguments. The error is not passed on.
 */
internal class BidSuccessHandler(
    private val context: Context,
    private val adUnitInfo: AdUnitConfig,
    private val adRequestId: String,
    private val isTest: Boolean,
    private val priceCell: Double,
    private val allowRetry: Boolean,
    private val onAdLoadCompleted: () -> Unit,
    private val priority: Int,
    private val retryCount: Int,
    private val totalCount: Int,
    private val crackleInAppBid: InAppBid,
    private val isRewarded: Boolean,
    private val sspSequence: String,
    private val attempt: Int,
    private val errorLog: ErrorLog2?,
) : (AdsError) -> Unit {
    override fun invoke(p1: AdsError) {
        CrackleAppOpenAd.loader.loadIfTurn(
            context, adUnitInfo, adRequestId, isTest, priceCell,
            allowRetry, onAdLoadCompleted, priority, retryCount, totalCount,
            crackleInAppBid, isRewarded, sspSequence, attempt, errorLog
        )
    }
}
