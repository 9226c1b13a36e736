/*
 * Extends the manager's native ad listener so that native loads and failures are also reported to
 * the impression API. On a load, the base handling runs first, then the ad is stored on the
 * manager, its paid events are bound to revenue reports and an "onAdLoaded" report is sent. On a
 * failure, a report is sent and the adapter listener receives error 204. Native reports always
 * carry an empty size id.
 */
package com.evvilio.admob

import android.content.Context

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem

/**
 * The base class gets an empty string in the slot between adSource and adTag, matching the empty
 * size id this class sends in its own reports. Because item is non-null here, its fields are
 * stringified directly.
 */
class NativeAdListener2(
    private val manager: AdMobManager,
    parameters: IxveTiaAdapterResponseParameters,
    context: Context,
    private val listener: IxveTiaNativeAdAdapterListener,
    private val data: AdData,
    private val adUnit: String,
    private val adNetwork: String,
    private val adSource: String,
    private val adTag: String,
    private val item: DataItem,
    sourceName: String,
    mediaView: String,
    app: String
) : AdMobManager.NativeAdListener(
    parameters,
    context,
    listener,
    data, sourceName,
    mediaView,
    app,
    adUnit,
    adNetwork,
    adSource,
    "",
    adTag
) {

    override fun onNativeAdLoaded(nativeAd: NativeAd) {

        fun reportNativeRevenue(
            manager: AdMobManager,
            data: AdData,
            item: DataItem,
            nativeAd: NativeAd,
            adUnit: String,
            adNetwork: String,
            adSource: String,
            adTag: String,
            adValue: AdValue
        ) {
            // Revenue is sent in micros with no conversion; for example, a value of 0.01 becomes
            // 10000.
            val revenueValue = adValue.valueMicros

            manager.apiUtils.callImpressionRequestAPI(
                data.appId.toString(),
                item.adapterId.toString(),
                data.placementId.toString(),
                "Native",
                "revenue",
                "",
                item.partner.toString(),
                "SUCCESS",
                data.requestId.toString(),
                data.versionId.toString(),
                nativeAd.responseInfo?.responseId.toString(),
                adUnit,
                adNetwork,
                revenueValue,
                adSource,
                "",
                adTag
            )
        }
        // The base class handles the loaded ad before this class stores it on the manager or sends
        // any report.
        super.onNativeAdLoaded(nativeAd)

        // The manager keeps the latest loaded native ad, replacing any earlier one.
        manager.displayedNativeAd = nativeAd

        // Paid events for this ad are reported with the response id of this nativeAd.
        nativeAd.setOnPaidEventListener(OnPaidEventListener { adValue ->
            reportNativeRevenue(
                manager,
                data,
                item,
                nativeAd,
                adUnit,
                adNetwork,
                adSource,
                adTag,
                adValue
            )
        })

// success API
        manager.apiUtils.callImpressionRequestAPI(
            data.appId.toString(),
            item.adapterId.toString(),
            data.placementId.toString(),
            "Native",
            "onAdLoaded",
            "",
            item.partner.toString(),
            "SUCCESS",
            data.requestId.toString(),
            data.versionId.toString(),
            nativeAd?.responseInfo?.responseId.toString(),
            adUnit,
            adNetwork,
            0,
            adSource,
            "",
           adTag
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {

        // The response id here comes from manager.nativeAd, whatever that field holds at this
        // moment. If it is null, the string "null" is sent.
        manager.apiUtils.callImpressionRequestAPI(
            data.appId.toString(),
            item.adapterId.toString(),
            data.placementId.toString(),
            "Native",
            "onAdFailedToLoad",
            loadAdError?.message,
            item.partner.toString(),
            "SUCCESS",
            data.requestId.toString(),
            data.versionId.toString(),
            manager.nativeAd?.responseInfo?.responseId.toString(),
            adUnit,
            adNetwork,
            0,
            adSource,
            "",
            adTag
        )
        // Every native load failure is forwarded as code 204 together with the SDK's message.
        listener.onNativeAdLoadFailed(
            IxveTiaAdapterError(
                204,
                loadAdError.message
            )
        )
    }
}
