/*
 * Requests a bid for the ad's unit at the given price, stores the first decoded response on the ad
 * and starts rendering it as VAST video or HTML. Failures reach the publisher as onAdLoadFailed
 * with NO_BID or INTERNAL_ERROR. After parsing, it applies timing and URL config carried in the
 * response. When neither catch returns, it finally persists the rendering params to the config
 * DataStore if they mark themselves as the default config.
 */
package ads.bidding

import ads.util.AdErrorCode
import ads.util.TrackingHelper
import android.content.Context
import androidx.datastore.preferences.core.edit
import app.bidding.BidRequestManager
import app.webview.DefaultValues
import kotlinx.serialization.decodeFromString
import network.BidApiService
import org.json.JSONObject
import config.configDataStore
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

// Fetches and parses the ad response
// Supports both HTML ads and VAST video ads
internal class InterstitialResponseLoader(
    private val context: Context,
    private val ad: CrackleRtbInterstitialAd,
    private val price: Double
) {
    suspend fun load() {
        try {
            val result = BidRequestManager.fetchBid(context, ad.adUnitId, price, 2, null, ad.requireConfigParams)
            val responseString = result.data
            // A null body is reported as NO_BID and ends the load, so the default-config save
            // never runs.
            if (responseString == null) {
                ad.listener?.onAdLoadFailed(AdErrorCode.NO_BID, ad.coreConfigParams)
                return
            }
            try {
                val bidResponses = BidApiService.json.decodeFromString<List<BidResponse>>(responseString)
                // Only the first response is used. An empty list throws, is caught below and is
                // reported as INTERNAL_ERROR.
                ad.bidResponse = bidResponses[0]
                ad.coreConfigParams = ad.bidResponse?.coreConfigParams
                // sessionId keeps the rendering params as a string, or the default, and the last
                // block parses it as JSON.
                ad.sessionId = ad.bidResponse?.renderingParams?.toString() ?: DefaultValues.defaultRenderingParams
                if (ad.bidResponse?.adm != null) {
                    ad.adm = ad.bidResponse?.adm ?: ""
                    val logEnabled = ad.bidResponse?.logEnabled
                    BidRequestManager.enabled.set(logEnabled == 1)
                    ad.demandPartner = ad.bidResponse?.demandPartner ?: ""
                    val impressionTracker = ad.bidResponse?.impressionTracker ?: ""
                    ad.impressionUrl = TrackingHelper.extractImpressionId(impressionTracker)
                    ad.privacyIconEnabled = ad.bidResponse?.privacyIconDisplay ?: false

                    // An explicit creativeType decides the format, and only the exact value VAST
                    // picks video. Without it the markup is sniffed, so adm containing "<VAST
                    // version=..." goes to VAST parsing and anything else loads as HTML with
                    // renderedFromBid cleared.
                    if (ad.bidResponse?.creativeType != null) {
                        if (ad.bidResponse?.creativeType == "VAST") {
                            ad.parseVastInBackground()
                        } else {
                            ad.renderedFromBid.set(false)
                            ad.loadHtmlAd()
                        }
                    } else {
                        if (ad.adm.contains("<VAST")) {
                            ad.parseVastInBackground()
                        } else {
                            ad.renderedFromBid.set(false)
                            ad.loadHtmlAd()
                        }
                    }
                } else {
                    // Missing markup is a no-bid, yet the config steps below and the final save
                    // still run.
                    ad.listener?.onAdLoadFailed(AdErrorCode.NO_BID, ad.coreConfigParams)
                }

                ad.bidResponse?.optParams?.let { params ->
                    TrackingHelper.applyTimingConfig(context, params, 2)
                }
                ad.bidResponse?.vastParams?.let { params ->
                    TrackingHelper.applyUrlConfig(context, params)
                }

            } catch (e: Throwable) {
                // Decoding or routing errors are logged with the markup, and the return skips the
                // save.
                BidRequestManager.addErrorLog(
                    ad.impressionUrl,
                    "Sdk Ver: 2.2.29 Unknown Error Time is : " + System.currentTimeMillis() + "Adm is " + ad.adm + "Error Is: " + e.message,
                    ad.demandPartner
                )
                ad.listener?.onAdLoadFailed(AdErrorCode.INTERNAL_ERROR, ad.coreConfigParams)
                return
            }
        } catch (e: Throwable) {
            ad.listener?.onAdLoadFailed(AdErrorCode.INTERNAL_ERROR, ad.coreConfigParams)
            BidRequestManager.addErrorLog(
                ad.impressionUrl,
                "Sdk Ver: 2.2.29 Fetching & Parsing Response Error Time is : " + System.currentTimeMillis() + " stackTrace is " + e.stackTrace.joinToString("\n") + "  and message is " + e.localizedMessage,
                ad.demandPartner
            )
            return
        }

        try {
            val config = ad.sessionId
            // optString yields an empty string for a missing key, so only the text "true" triggers
            // the save. Malformed JSON throws and is ignored.
            val isDefault = JSONObject(config).optString("is_default_config")
            if (isDefault == "true") {
                val ctx = ad.context ?: return
                val dataStore = ctx.configDataStore ?: return
                dataStore.edit(AdMarkupSaveLambda(ad, config))
            }
        } catch (e: Throwable) {
            // ignored
        }
    }
}
