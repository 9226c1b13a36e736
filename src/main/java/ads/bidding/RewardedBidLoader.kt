/*
 * Fetches a rewarded-ad bid with type code 3 and no sizes at the given price, decodes the bid list
 * and fills the rewarded ad from the first entry before loading it as VAST or static content. The
 * bid, its core config and its rendering params are stored on the ad before the markup is checked.
 * Because of this, a NO_BID report still carries the bid's coreConfigParams. Decode failures are
 * logged through addErrorLog before INTERNAL_ERROR is reported. After a successful decode,
 * rendering params flagged as the default config are written to the preferences data store.
 */
package ads.bidding

import android.content.Context
import androidx.datastore.preferences.core.edit
import config.configDataStore
import app.bidding.BidRequestManager
import kotlinx.serialization.builtins.ListSerializer
import network.BidApiService
import org.json.JSONObject
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import ads.util.AdErrorCode
import ads.util.TrackingHelper
import app.webview.DefaultValues

class RewardedBidLoader(
    private val appContext: Context,
    private val ad: CrackleRtbRewardedAd,
    private val price: Double
) {

    suspend fun load() {
        try {
            val state = BidRequestManager.fetchBid(
                appContext, ad.adUnitId, price, 3, null, ad.requireConfigParams
            )
            val raw = state.data
            if (raw == null) {
                // No bid was decoded yet, so this passes whatever coreConfigParams the ad already
                // held.
                ad.listener?.onAdLoadFailed(AdErrorCode.NO_BID, ad.coreConfigParams)
                return
            }
            try {
                val bids = BidApiService.json.decodeFromString(
                    ListSerializer(BidResponse.serializer()),
                    raw
                )
                val bid = bids[0]
                ad.bidResponse = bid
                ad.coreConfigParams = bid?.coreConfigParams
                // Falls back to the default rendering params, so the parse below always receives a
                // string.
                ad.renderingParams = bid?.renderingParams?.toString() ?: DefaultValues.defaultRenderingParams
                if (ad.bidResponse?.adm != null) {
                    ad.adm = ad.bidResponse?.adm ?: ""
                    BidRequestManager.enabled.set(ad.bidResponse?.logEnabled == 1)
                    ad.demandPartner = ad.bidResponse?.demandPartner ?: ""
                    // A missing tracker passes an empty string to extractImpressionId.
                    ad.sdkTag = TrackingHelper.extractImpressionId(ad.bidResponse?.impressionTracker ?: "")
                    ad.showPrivacyIcon = ad.bidResponse?.privacyIconDisplay ?: false
                    // An explicit creativeType takes precedence over looking for "<VAST" in the
                    // markup. isVastAd is cleared only on the display path.
                    if (ad.bidResponse?.creativeType != null) {
                        if (ad.bidResponse?.creativeType == "VAST") ad.loadVastAd() else {
                            ad.isVastAd.set(false)
                            ad.loadStaticAd()
                        }
                    } else if (ad.adm.contains("<VAST")) ad.loadVastAd() else {
                        ad.isVastAd.set(false)
                        ad.loadStaticAd()
                    }
                } else {
                    ad.listener?.onAdLoadFailed(AdErrorCode.NO_BID, ad.coreConfigParams)
                }
                // These configs are applied even after NO_BID was reported above.
                ad.bidResponse?.optParams?.let { TrackingHelper.applyTimingConfig(appContext, it, 3) }
                ad.bidResponse?.vastParams?.let { TrackingHelper.applyUrlConfig(appContext, it) }
            } catch (e: Throwable) {
                // sdkTag and demandPartner may still hold values from an earlier load if the
                // failure happened before they were set.
                BidRequestManager.addErrorLog(
                    ad.sdkTag,
                    "Sdk Ver: 2.2.29 Unknown Error Time is : ${System.currentTimeMillis()}Adm is ${ad.adm}Error Is: ${e.message}",
                    ad.demandPartner
                )
                ad.listener?.onAdLoadFailed(AdErrorCode.INTERNAL_ERROR, ad.coreConfigParams)
                // Returning here skips the data-store step below.
                return
            }
            // Stores rendering params flagged as the default config; failures here are ignored
            try {
                val params = ad.renderingParams
                // optString yields "" for a missing key and converts a JSON boolean true to
                // "true", so both a boolean true and the string "true" qualify.
                if (JSONObject(params).optString("is_default_config") == "true") {
                    // When the ad has no context, nothing is written.
                    ad.context?.configDataStore?.edit(RewardedParamsBlock(ad, params))
                }
            } catch (_: Throwable) {
            }
        } catch (e: Throwable) {
            // The outer catch covers fetch failures; the listener is notified before the stack
            // trace is logged.
            ad.listener?.onAdLoadFailed(AdErrorCode.INTERNAL_ERROR, ad.coreConfigParams)
            BidRequestManager.addErrorLog(
                ad.sdkTag,
                "Sdk Ver: 2.2.29 Fetching & Parsing Response Error Time is : ${System.currentTimeMillis()} stackTrace is ${e.stackTrace.joinToString("\n")}  and message is ${e.localizedMessage}",
                ad.demandPartner
            )
        }
    }
}
